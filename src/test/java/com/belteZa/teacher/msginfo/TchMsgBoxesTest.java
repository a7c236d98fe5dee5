package com.belteZa.teacher.msginfo;

import static com.belteZa.Ui.*;
import static com.belteZa.msginfo.Msgs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.teacher.TchMainActivity;
import com.belteZa.teacher.msgsend.TchMsgSendActivity;
import com.belteZa.widget.WordWrapView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class TchMsgBoxesTest {
    private static final String ASKED = "询问：钱小宝最近作业完成得怎么样？";

    @Test
    public void parentsMessageIsReadWithItsPictureRepliedToAndDeletedSentListAndNoticesShow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TchMainActivity home = next(login(1, "13911000001", "123456"), TchMainActivity.class);
        TchMsgInfoTabActivity host = (TchMsgInfoTabActivity) tab(home, "msg");
        Activity received = host.getLocalActivityManager().getCurrentActivity();
        waitUntil(() -> rowOf(received, ASKED) >= 0);
        assertEquals("钱小宝妈妈", ((TextView) row(received, rowOf(received, ASKED)).findViewById(R.id.name)).getText().toString());
        assertEquals(R.drawable.msg_p_3_u, icon(row(received, rowOf(received, ASKED)).findViewById(R.id.icon)));

        row(received, rowOf(received, ASKED)).performClick();
        TchMsgReceiveInfoDetailActivity detail = next(host, TchMsgReceiveInfoDetailActivity.class);
        assertEquals("钱小宝妈妈发来的信息", text(detail, R.id.headtitle2));
        assertEquals(ASKED, text(detail, R.id.msg));
        ImageView picture = (ImageView) ((ViewGroup) detail.findViewById(R.id.imgLL)).getChildAt(0).findViewById(R.id.img);
        waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 64);
        waitUntil(() -> msg("11001").contains("\"readBy\":[\"11201\"]"));

        click(detail, R.id.headbutton2_1); // 回复
        TchMsgSendActivity reply = next(detail, TchMsgSendActivity.class);
        assertEquals("钱小宝妈妈", ((TextView) ((WordWrapView) reply.findViewById(R.id.msgto)).getChildAt(0)).getText().toString());
        type(reply, R.id.msgcontent, "最近都按时完成了。");
        click(reply, R.id.submit);
        toast("信息发送成功");
        assertTrue(server().contains("\"fromType\":2,\"fromId\":\"11201\",\"type\":1003,\"studentIds\":[\"11301\"],"
                + "\"content\":\"回复询问：最近都按时完成了。\""));

        click(detail, R.id.delete);
        popup().findViewById(R.id.submit).performClick();
        toast("信息删除成功");
        backToTab(host, 71, detail);
        assertEquals(-1, rowOf(received, ASKED));
        assertTrue(msg("11001").contains("\"deletedBy\":[\"11201\"]"));

        Activity sent = tab(host, "send");
        String notice = "班级通知：下周一升旗仪式，请穿校服。";
        waitUntil(() -> rowOf(sent, notice) >= 0 && rowOf(sent, "回复询问：最近都按时完成了。") == 0);
        assertEquals("一年级（5）班", ((TextView) row(sent, rowOf(sent, notice)).findViewById(R.id.name)).getText().toString());
        row(sent, rowOf(sent, notice)).performClick();
        TchMsgSendInfoDetailActivity sentDetail = next(host, TchMsgSendInfoDetailActivity.class);
        assertEquals("发送给一年级（5）班的信息", text(sentDetail, R.id.headtitle2));
        assertEquals("接收人：钱小宝妈妈(已读)  冯小贝爸爸(未读)", text(sentDetail, R.id.sendto));
        row(sent, rowOf(sent, notice)).performLongClick();
        pickMenu(0);
        waitUntil(() -> rowOf(sent, notice) == -1);
        assertTrue(msg("11003").contains("\"deletedBy\":[\"11201\"]"));

        Activity notices = tab(host, "notice");
        String meeting = "教师会议：本周五下午三点在会议室召开全体教师会议。";
        waitUntil(() -> rowOf(notices, meeting) >= 0);
        assertEquals(-1, rowOf(notices, "旧通知：上学期的课表作废。"));
        row(notices, rowOf(notices, meeting)).performClick();
        TchNoticeMsgReceiveInfoDetailActivity noticeDetail = next(host, TchNoticeMsgReceiveInfoDetailActivity.class);
        assertEquals("李校长", text(noticeDetail, R.id.headtitle2));
        assertEquals(meeting, text(noticeDetail, R.id.msg));
    }
}
