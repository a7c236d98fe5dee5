package com.belteZa.msginfoqingjia;

import static com.belteZa.Ui.*;
import static com.belteZa.msginfo.Msgs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.main.MenuActivity;
import com.belteZa.msgsend.MsgSendToChooseActivity;
import com.belteZa.msgsendqingjia.MsgQingjiaSendActivity;
import com.belteZa.widget.WordWrapView;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class LeaveTest {
    @Test
    public void leaveRequestIsSentListedAnsweredAndDeleted() throws Exception {
        MaipuMainActivity home = next(login(0, "13800008001", "123456"), MaipuMainActivity.class);
        MenuActivity menu = (MenuActivity) tab(home, "main");
        click(menu, R.id.fun_qj);
        MsgInfoQingjiaTabActivity host = next(menu, MsgInfoQingjiaTabActivity.class);
        assertEquals("请假", text(host, R.id.headtitle));

        click(host, R.id.headexist);
        MsgQingjiaSendActivity send = next(host, MsgQingjiaSendActivity.class);
        click(send, R.id.add);
        MsgSendToChooseActivity choose = next(send, MsgSendToChooseActivity.class);
        LinearLayout teachers = (LinearLayout) choose.findViewById(R.id.chooseLayout);
        waitUntil(() -> teachers.getChildCount() == 2);
        assertEquals("班主任 语文", ((TextView) teachers.getChildAt(0).findViewById(R.id.course)).getText().toString());
        teachers.getChildAt(0).performClick();
        click(choose, R.id.headbutton2);
        back(send, choose);
        assertEquals("王老师", ((TextView) ((WordWrapView) send.findViewById(R.id.msgto)).getChildAt(0)).getText().toString());
        type(send, R.id.msgcontent, "孙丽感冒，请假两天。");
        click(send, R.id.submit);
        toast("信息发送成功");
        assertTrue(server().contains("\"fromType\":1,\"fromId\":\"8101\",\"type\":2,\"studentIds\":[\"8301\"],"
                + "\"teacherIds\":[\"201\"],\"content\":\"请假：孙丽感冒，请假两天。\""));

        Activity sent = tab(host, "send");
        waitUntil(() -> rows(sent) == 3);
        assertEquals("请假：孙丽感冒，请假两天。", rowText(sent, 0));
        row(sent, 1).performClick();
        MsgQingjiaSendInfoDetailActivity sentDetail = next(sent, MsgQingjiaSendInfoDetailActivity.class);
        assertEquals("请假：孙丽发烧，请假一天。", text(sentDetail, R.id.msg));
        waitUntil(() -> text(sentDetail, R.id.sendto).equals("王老师 已读"));
        back(host, sentDetail);
        row(sent, 2).performLongClick();
        pickMenu(0); // "删除该信息"
        waitUntil(() -> rows(sent) == 2);
        assertTrue(msg("8051").contains("\"deletedBy\":[\"8101\"]"));

        Activity answers = tab(host, "receive");
        waitUntil(() -> rows(answers) == 1);
        row(answers, 0).performClick();
        MsgQingjiaReceiveInfoDetailActivity answer = next(answers, MsgQingjiaReceiveInfoDetailActivity.class);
        assertEquals("回复请假：好的，祝孙丽早日康复。", text(answer, R.id.msg));
        click(answer, R.id.headbutton2_1); // "回复"
        MsgQingjiaSendActivity reply = next(answer, MsgQingjiaSendActivity.class);
        assertEquals("王老师", ((TextView) ((WordWrapView) reply.findViewById(R.id.msgto)).getChildAt(0)).getText().toString());
        click(answer, R.id.delete);
        popup().findViewById(R.id.submit).performClick();
        toast("信息删除成功");
        back(host, answer);
        assertEquals(0, rows(answers));
        assertTrue(msg("8052").contains("\"deletedBy\":[\"8101\"]"));
    }
}
