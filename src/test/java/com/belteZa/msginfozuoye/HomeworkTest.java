package com.belteZa.msginfozuoye;

import static com.belteZa.Ui.*;
import static com.belteZa.msginfo.Msgs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.db.StudentNewMsgDB;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.main.MenuActivity;
import com.belteZa.msgsend.MsgSendActivity;
import com.belteZa.widget.WordWrapView;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class HomeworkTest {
    @Test
    public void homeworkIsReadRepliedToAndDeletedAndItsMarkClears() throws Exception {
        MaipuMainActivity home = next(login(0, "13800008001", "123456"), MaipuMainActivity.class);
        MenuActivity menu = (MenuActivity) tab(home, "main");
        // what the home does when the server reports new homework (2026-12-11 16:00)
        new StudentNewMsgDB(menu).insert("8301", StudentNewMsgDB.TYPE_ZUOYE,
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-11 16:00").getTime(), 0);
        menu.newMsgNotice("8301", StudentNewMsgDB.TYPE_ZUOYE);
        waitUntil(() -> icon(menu.findViewById(R.id.fun_zy)) == R.drawable.mp_m6_u);

        click(menu, R.id.fun_zy);
        MsgInfoZuoyeTabActivity host = next(menu, MsgInfoZuoyeTabActivity.class);
        assertEquals("作业", text(host, R.id.headtitle));
        Activity list = host.getLocalActivityManager().getCurrentActivity();
        waitUntil(() -> rows(list) == 2);
        assertEquals("作业：背诵古诗两首。", rowText(list, 0));
        assertEquals("作业：口算练习第5页。", rowText(list, 1));

        row(list, 0).performClick();
        MsgZuoyeReceiveInfoDetailActivity detail = next(list, MsgZuoyeReceiveInfoDetailActivity.class);
        assertEquals("王老师发来的信息", text(detail, R.id.headtitle2));
        assertEquals("作业：背诵古诗两首。", text(detail, R.id.msg));
        waitUntil(() -> msg("8020").contains("\"readBy\":[\"8101\"]"));

        click(detail, R.id.headbutton2_1); // "回复"
        MsgSendActivity reply = next(detail, MsgSendActivity.class);
        assertEquals("王老师", ((TextView) ((WordWrapView) reply.findViewById(R.id.msgto)).getChildAt(0)).getText().toString());

        click(detail, R.id.delete);
        popup().findViewById(R.id.submit).performClick();
        toast("信息删除成功！");
        back(host, detail);
        assertEquals(1, rows(list));
        assertTrue(msg("8020").contains("\"deletedBy\":[\"8101\"]"));

        backToTab(menu, 1, host);
        waitUntil(() -> icon(menu.findViewById(R.id.fun_zy)) == R.drawable.mp_m6);
    }
}
