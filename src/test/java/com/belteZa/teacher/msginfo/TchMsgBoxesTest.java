package com.belteZa.teacher.msginfo;

import static com.belteZa.Ui.*;
import static com.belteZa.msginfo.Msgs.*;
import static com.belteZa.teacher.admin.managecenter.ManageCenterTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.teacher.TchMainActivity;
import com.belteZa.teacher.msgsend.TchMsgSendActivity;
import com.belteZa.stub.server.SchoolServer;
import com.belteZa.widget.WordWrapView;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class TchMsgBoxesTest {
    private static final String ASKED = "询问：钱小宝最近作业完成得怎么样？";

    private static String name(Activity list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void parentsMessageIsReadWithItsPictureRepliedToAndDeletedSentListAndNoticesShow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TchMainActivity home = next(login(1, "13911000001", "123456"), TchMainActivity.class);
        TchMsgInfoTabActivity host = (TchMsgInfoTabActivity) tab(home, "msg");
        Activity received = host.getLocalActivityManager().getCurrentActivity();
        waitUntil(() -> rowOf(received, ASKED) >= 0);
        assertEquals("钱小宝妈妈", name(received, rowOf(received, ASKED)));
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
        assertEquals("一年级（5）班", name(sent, rowOf(sent, notice)));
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
        assertTrue(record("teacherNotices", "id", "11803").getJSONArray("readBy").toString().contains("\"11201\""));
        row(notices, rowOf(notices, meeting)).performClick();
        TchNoticeMsgReceiveInfoDetailActivity noticeDetail = next(host, TchNoticeMsgReceiveInfoDetailActivity.class);
        assertEquals("蒋校长", text(noticeDetail, R.id.headtitle2));
        assertEquals(meeting, text(noticeDetail, R.id.msg));
    }

    /** Adds a school notice to teachers, as the admin's screens would (蒋校长, an admin of this area); id 0: a new one. */
    private static void addNotice(int id, String content, String time) throws Exception {
        JSONArray all = new JSONObject(server()).getJSONArray("teacherNotices");
        int next = 0;
        for (int i = 0; i < all.length(); i++) next = Math.max(next, all.getJSONObject(i).getInt("id") + 1);
        id = id == 0 ? next : id;
        all.put(new JSONObject().put("id", String.valueOf(id)).put("fromId", "11204").put("content", content).put("time", time)
                .put("readBy", new JSONArray()).put("deletedBy", new JSONArray()));
        SchoolServer.ensureStarted().store().set("teacherNotices", all.toString());
    }

    @Test
    public void newMessagesAndNoticesComeOnRefreshAndOlderNoticesOnLoadMore() throws Exception {
        for (int i = 0; i < 11; i++) addNotice(11780 + i, "往期通知" + i, LocalDate.now().minusDays(20 + i) + " 09:00:00");
        TchMainActivity home = next(login(1, "13911000002", "123456"), TchMainActivity.class);
        TchMsgInfoTabActivity host = (TchMsgInfoTabActivity) tab(home, "msg");
        TchMsgReceiveInfoActivity received = (TchMsgReceiveInfoActivity) host.getLocalActivityManager().getCurrentActivity();
        waitUntil(() -> rowOf(received, ASKED) >= 0);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        add("{\"id\":\"11005\",\"fromType\":1,\"fromId\":\"11103\",\"type\":5,\"studentIds\":[\"11303\"],"
                + "\"teacherIds\":[\"11202\"],\"content\":\"其它：卫小安下周起坐校车。\",\"time\":\"" + now + "\",\"pics\":[],\"readBy\":[]}");
        received.onRefresh(); // the list pulled down
        waitUntil(() -> "其它：卫小安下周起坐校车。".equals(rowText(received, 0)));
        assertEquals("卫小安妈妈", name(received, 0));

        TchNoticeMsgReceiveInfoActivity notices = (TchNoticeMsgReceiveInfoActivity) tab(host, "notice");
        waitUntil(() -> rows(notices) == 10);
        JSONArray all = new JSONObject(server()).getJSONArray("teacherNotices");
        int visible = 0; // those 冯老师 did not delete
        for (int i = 0; i < all.length(); i++) visible += all.getJSONObject(i).getJSONArray("deletedBy").toString().contains("11202") ? 0 : 1;
        int shown = Math.min(visible, 20);
        ListView list = notices.findViewById(R.id.xListView);
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick(); // 查看更多
        waitUntil(() -> rows(notices) == shown);
        addNotice(0, "新通知：明天停电。", now);
        notices.onRefresh();
        waitUntil(() -> "新通知：明天停电。".equals(rowText(notices, 0)));
        assertEquals(shown + 1, rows(notices));
    }
}
