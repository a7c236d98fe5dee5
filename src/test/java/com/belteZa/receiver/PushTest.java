package com.belteZa.receiver;

import static com.belteZa.Ui.*;
import static com.belteZa.msginfo.Msgs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import cn.jpush.android.api.JPushInterface;
import com.belteZa.AppTestRunner;
import com.belteZa.GKInitActivity;
import com.belteZa.R;
import com.belteZa.login.CommonLoginActivity;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.main.MenuActivity;
import com.belteZa.main.SyncMsgActivity;
import com.belteZa.msginfo.MsgInfoTeaReviewsTabActivity;
import com.belteZa.msginfo.MsgReceiveInfoActivity;
import com.belteZa.msginfo.MsgReceiveInfoDetailActivity;
import com.belteZa.msginfoqingjia.MsgInfoQingjiaTabActivity;
import com.belteZa.msgsend.MsgSendActivity;
import com.belteZa.msgsend.MsgSendToChooseActivity;
import com.belteZa.msgsendqingjia.MsgQingjiaSendActivity;
import com.belteZa.stub.server.SchoolServer;
import com.belteZa.teacher.TchAdminMainActivity;
import com.belteZa.teacher.TchMainActivity;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class PushTest {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** What the push service delivers: the broadcast JpushReceiver is registered for. */
    static void push(String message) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
                .putExtra(JPushInterface.EXTRA_MESSAGE, message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "title|text" of each notification shown. */
    static List<String> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> out = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return out;
    }

    static String at(int secondsAgo) {
        return LocalDateTime.now().minusSeconds(secondsAgo).format(TIME);
    }

    static long ms(String time) {
        return LocalDateTime.parse(time, TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Adds a record to a list of the server, as the school or the watch would. */
    static void add(String list, String record) throws Exception {
        JSONArray all = new JSONObject(server()).getJSONArray(list);
        SchoolServer.ensureStarted().store().set(list, all.put(new JSONObject(record)).toString());
    }

    /** A teacher's (fromType 2) or the admin's (3) message to the child, sent secondsAgo; returns its time in ms. */
    private static long message(String id, int fromType, int type, String studentId, String content, int secondsAgo)
            throws Exception {
        String time = at(secondsAgo);
        add("messages", "{\"id\":\"" + id + "\",\"fromType\":" + fromType + ",\"fromId\":\"" + (fromType == 2 ? 201 : 202)
                + "\",\"type\":" + type + ",\"studentIds\":[\"" + studentId + "\"],\"content\":\"" + content
                + "\",\"time\":\"" + time + "\",\"pics\":[],\"readBy\":[]}");
        return ms(time);
    }

    /** The time in ms of the parent's message on the server that ends with this text. */
    private static long sentAt(String parentId, String text) throws Exception {
        JSONArray all = new JSONObject(server()).getJSONArray("messages");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject m = all.getJSONObject(i);
            if (parentId.equals(m.getString("fromId")) && m.getString("content").endsWith(text)) return ms(m.getString("time"));
        }
        throw new AssertionError("not on the server: " + text);
    }

    private static MenuActivity menu(String code) {
        MenuActivity menu = (MenuActivity) tab(next(login(0, code, "123456"), MaipuMainActivity.class), "main");
        waitUntil(() -> "(离线)".equals(text(menu, R.id.status)));
        return menu;
    }

    @Test
    public void newMessagesMarkTheHomeNotifyAndReachTheOpenList() throws Exception {
        MenuActivity menu = menu("13814000001");
        MaipuMainActivity home = (MaipuMainActivity) menu.getParent();
        assertEquals(R.drawable.mp_m6, icon(menu.findViewById(R.id.fun_zy)));
        push("S1," + message("14010", 2, 1, "14301", "作业：背诵古诗一首。", 50) + ",14301,林小溪,1");
        assertEquals(R.drawable.mp_m6_u, icon(menu.findViewById(R.id.fun_zy)));
        push("S1," + message("14011", 2, 1002, "14301", "回复请假：同意，注意休息。", 40) + ",14301,林小溪,1002");
        assertEquals(R.drawable.mp_m7_u_o, icon(menu.findViewById(R.id.fun_qj)));
        push("S1," + message("14012", 2, 3, "14301", "在校表现：林小溪今天值日认真。", 30) + ",14301,林小溪,3");
        assertEquals(R.drawable.mp_m9_u, icon(menu.findViewById(R.id.fun_dp)));
        assertTrue(notifications().isEmpty());

        push("S1," + message("14013", 3, 7, "14301", "校园通知：周五开家长会。", 20) + ",14301,林小溪,7");
        assertEquals(List.of("林小溪|有新的通知"), notifications());
        assertEquals(R.drawable.tabs_mp_p2_u_o, shadowOf(home.getTabHost().getTabWidget().getChildTabViewAt(1)
                .findViewById(R.id.icon).getBackground()).getCreatedFromResId());
        Activity notices = tab(home, "msg");
        assertEquals(View.VISIBLE, notices.findViewById(R.id.red_1).getVisibility());
        click(notices, R.id.notice_1);
        MsgReceiveInfoActivity list = next(notices, MsgReceiveInfoActivity.class);
        waitUntil(() -> rows(list) > 0 && "校园通知：周五开家长会。".equals(rowText(list, 0)));

        push("S1," + message("14014", 3, 7, "14301", "校园通知：周五家长会改在礼堂。", 0) + ",14301,林小溪,7");
        waitUntil(() -> "校园通知：周五家长会改在礼堂。".equals(rowText(list, 0)));
        assertEquals("校园通知：周五开家长会。", rowText(list, 1));

        click(notices, R.id.notice_4); // an empty list: its poll gets the first page, newest first
        MsgReceiveInfoActivity empty = next(notices, MsgReceiveInfoActivity.class);
        waitUntil(empty::isHasInit);
        message("14015", 3, 4, "14301", "其他通知：图书馆周六开放。", 10);
        push("S1," + message("14016", 3, 4, "14301", "其他通知：图书馆改到周日开放。", 5) + ",14301,林小溪,4");
        waitUntil(() -> rows(empty) == 2);
        assertEquals("其他通知：图书馆改到周日开放。", rowText(empty, 0));
    }

    @Test
    public void ownSentMessagesReachTheOpenSentLists() throws Exception {
        MenuActivity menu = menu("13814000002");
        click(menu, R.id.fun_qj);
        MsgInfoQingjiaTabActivity leave = next(menu, MsgInfoQingjiaTabActivity.class);
        Activity leaveSent = tab(leave, "send");
        waitUntil(() -> rows(leaveSent) == 1);
        click(leave, R.id.headexist);
        MsgQingjiaSendActivity send = next(leave, MsgQingjiaSendActivity.class);
        click(send, R.id.add);
        MsgSendToChooseActivity choose = next(send, MsgSendToChooseActivity.class);
        LinearLayout teachers = (LinearLayout) choose.findViewById(R.id.chooseLayout);
        waitUntil(() -> teachers.getChildCount() == 1);
        teachers.getChildAt(0).performClick();
        click(choose, R.id.headbutton2);
        back(send, choose);
        type(send, R.id.msgcontent, "陈小航发烧，请假一天。");
        click(send, R.id.submit);
        toast("信息发送成功");
        push("S2," + sentAt("14102", "陈小航发烧，请假一天。") + ",14302,2");
        waitUntil(() -> rows(leaveSent) == 2);
        assertEquals("请假：陈小航发烧，请假一天。", rowText(leaveSent, 0));

        click(menu, R.id.fun_dp);
        MsgInfoTeaReviewsTabActivity reviews = next(menu, MsgInfoTeaReviewsTabActivity.class);
        Activity feedback = tab(reviews, "send");
        waitUntil(() -> rows(feedback) == 1);
        Activity received = tab(reviews, "receive");
        waitUntil(() -> rowOf(received, "在校表现：陈小航今天帮助了同学。") >= 0);
        row(received, rowOf(received, "在校表现：陈小航今天帮助了同学。")).performClick();
        MsgReceiveInfoDetailActivity review = next(received, MsgReceiveInfoDetailActivity.class);
        click(review, R.id.headbutton2_1); // 回复
        MsgSendActivity reply = next(review, MsgSendActivity.class);
        type(reply, R.id.msgcontent, "谢谢王老师的鼓励。");
        click(reply, R.id.submit);
        waitUntil(() -> server().contains("谢谢王老师的鼓励。"));
        push("S2," + sentAt("14102", "谢谢王老师的鼓励。") + ",14302,2003");
        waitUntil(() -> rows(feedback) == 2);
        assertTrue(rowText(feedback, 0).endsWith("：谢谢王老师的鼓励。"));
        assertEquals("询问：陈小航午饭吃得好吗？", rowText(feedback, 1));
    }

    @Test
    public void attendanceAlertNotifiesAndReloadsTheHome() throws Exception {
        MenuActivity menu = menu("13814000003");
        assertEquals(R.drawable.mp_head_m1, icon(menu.findViewById(R.id.iv_msg)));
        String now = at(0);
        add("attendance", "{\"studentId\":\"14303\",\"date\":\"" + now.substring(0, 10) + "\",\"time\":\""
                + now.substring(11, 16) + "\",\"warn\":\"准时到校\"}");
        add("syncActs", "{\"id\":\"14021\",\"terminalId\":\"14403\",\"type\":1,\"name\":\"到校提醒\",\"time\":\"" + now
                + "\",\"msg\":\"【何小禾】已到达学校\"}");
        push("S3,14303,何小禾 " + now.substring(11, 16) + " 到校,准时到校");
        assertEquals(List.of("考勤信息|何小禾 " + now.substring(11, 16) + " 到校,准时到校"), notifications());
        waitUntil(() -> "(在线)".equals(text(menu, R.id.status)));
        assertEquals(R.drawable.mp_head_m1_u, icon(menu.findViewById(R.id.iv_msg)));
    }

    @Test
    public void watchNoticeNotifiesAndMarksTheDeviceMessages() throws Exception {
        MenuActivity menu = menu("13814000004");
        assertEquals(R.drawable.mp_head_m1, icon(menu.findViewById(R.id.iv_msg)));
        add("syncActs", "{\"id\":\"14022\",\"terminalId\":\"14404\",\"type\":1,\"name\":\"低电提醒\",\"time\":\"" + at(0)
                + "\",\"msg\":\"【郑小山】电量低于20%\"}");
        push("S4,1,14404,低电提醒,【郑小山】电量低于20%");
        assertEquals(List.of("14404|【郑小山】电量低于20%"), notifications());
        assertEquals(R.drawable.mp_head_m1_u, icon(menu.findViewById(R.id.iv_msg)));
        click(menu, R.id.iv_msg);
        assertEquals(R.drawable.mp_head_m1, icon(menu.findViewById(R.id.iv_msg)));
        ListView msgs = (ListView) next(menu, SyncMsgActivity.class).findViewById(R.id.id_listview);
        waitUntil(() -> msgs.getChildCount() == 1);
    }

    @Test
    public void malformedPushesAreDroppedAndLaterOnesStillArrive() {
        MenuActivity menu = menu("13814000002");
        push("S1"); // no comma
        push("");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)); // no text
        shadowOf(Looper.getMainLooper()).idle();
        push("S3,14302"); // no alert text
        push("S4,1,watch,低电提醒,电量低"); // not a terminal id
        push("T1,yesterday");
        assertTrue(notifications().isEmpty());
        push("S3,14302,陈小航已到校");
        assertEquals(List.of("考勤信息|陈小航已到校"), notifications());
    }

    @Test
    public void loginsSetThePushAliasAndLogoutsClearIt() {
        next(login(0, "13814000005", "123456"), MaipuMainActivity.class);
        assertEquals("s_14105", JPushInterface.getAlias());
        JPushInterface.setAliasAndTags(RuntimeEnvironment.getApplication(), "", null, null); // the push service forgot it
        next(open(GKInitActivity.class, new Intent()), MaipuMainActivity.class); // remembered login
        assertEquals("s_14105", JPushInterface.getAlias());

        TchMainActivity teacher = next(login(1, "13900000003", "123456"), TchMainActivity.class);
        assertEquals("t_203", JPushInterface.getAlias());
        click(tab(teacher, "my"), R.id.changeuser);
        next(teacher, CommonLoginActivity.class);
        assertEquals("logout", JPushInterface.getAlias());
        TchAdminMainActivity admin = next(login(1, "13900000002", "123456"), TchAdminMainActivity.class);
        assertEquals("t_202", JPushInterface.getAlias());
        click(tab(admin, "my"), R.id.qhzz);
        assertEquals("logout", JPushInterface.getAlias());
    }
}
