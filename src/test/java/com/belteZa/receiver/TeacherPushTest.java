package com.belteZa.receiver;

import static com.belteZa.Ui.*;
import static com.belteZa.msginfo.Msgs.*;
import static com.belteZa.receiver.PushTest.add;
import static com.belteZa.receiver.PushTest.at;
import static com.belteZa.receiver.PushTest.ms;
import static com.belteZa.receiver.PushTest.notifications;
import static com.belteZa.receiver.PushTest.push;
import static com.belteZa.teacher.admin.managecenter.ManageCenterTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.stub.server.SchoolServer;
import com.belteZa.teacher.TchAdminMainActivity;
import com.belteZa.teacher.TchMainActivity;
import com.belteZa.teacher.admin.managecenter.ManageCenterTest;
import com.belteZa.teacher.admin.msg.TchBanjiMsgSendActivity;
import com.belteZa.teacher.admin.msg.TchBanjiMsgSendToChooseActivity;
import com.belteZa.teacher.admin.msg.TchNoticeMsgSendActivity;
import com.belteZa.teacher.msginfo.TchMsgInfoTabActivity;
import com.belteZa.teacher.msgsend.TchMsgSendActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The teacher's and the admin's pushes (T1-T8), each sent while the screen it updates is open (seed/push-teacher.json). */
@RunWith(AppTestRunner.class)
public class TeacherPushTest {
    private static TchMainActivity teacher() {
        return next(login(1, "13914000002", "123456"), TchMainActivity.class);
    }

    /** The time in ms of the message on the server whose text ends with this. */
    private static long time(String text) throws Exception {
        JSONArray all = new JSONObject(server()).getJSONArray("messages");
        for (int i = all.length() - 1; i >= 0; i--) {
            if (all.getJSONObject(i).getString("content").endsWith(text)) return ms(all.getJSONObject(i).getString("time"));
        }
        throw new AssertionError("not on the server: " + text);
    }

    private static String name(Activity list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void newReceivedAndSentMessagesReachTheOpenBoxes() throws Exception {
        TchMainActivity home = teacher();
        TchMsgInfoTabActivity host = (TchMsgInfoTabActivity) tab(home, "msg");
        Activity received = host.getLocalActivityManager().getCurrentActivity();
        waitUntil(() -> rows(received) == 1);
        Activity sent = tab(host, "send");
        waitUntil(() -> rows(sent) == 1);

        // a parent's message, as the parent's app sends it
        String now = at(0);
        add("messages", "{\"id\":\"14543\",\"fromType\":1,\"fromId\":\"14521\",\"type\":2,\"studentIds\":[\"14531\"],"
                + "\"teacherIds\":[\"14502\"],\"content\":\"请假：苏小禾明天去医院复查。\",\"time\":\"" + now
                + "\",\"pics\":[],\"readBy\":[],\"deletedBy\":[]}");
        push("T1," + ms(now));
        waitUntil(() -> rows(received) == 2);
        assertEquals("请假：苏小禾明天去医院复查。", rowText(received, 0));
        assertEquals("苏小禾妈妈", name(received, 0));

        Activity contacts = tab(home, "contact");
        waitUntil(() -> ((ViewGroup) contacts.findViewById(R.id.contactsLayout)).getChildCount() == 2);
        ((ViewGroup) contacts.findViewById(R.id.contactsLayout)).getChildAt(0).performClick(); // 一年级（16）班
        TchMsgSendActivity send = next(contacts, TchMsgSendActivity.class);
        type(send, R.id.msgcontent, "明天带好水彩笔。");
        click(send, R.id.submit);
        toast("信息发送成功");
        assertEquals(1, rows(sent));
        push("T2," + time("明天带好水彩笔。"));
        waitUntil(() -> rows(sent) == 2);
        assertTrue(rowText(sent, 0).endsWith("：明天带好水彩笔。"));
        assertEquals("一年级（16）班", name(sent, 0));
    }

    /** The contacts row of this parent, or null. */
    private static View contact(Activity contacts, String parent) {
        ViewGroup list = contacts.findViewById(R.id.contactsLayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (parent.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void aParentsContactChangeAddsUpdatesAndRemovesTheRow() throws Exception {
        Activity contacts = tab(teacher(), "contact");
        waitUntil(() -> contact(contacts, "苏小禾妈妈") != null);

        // the class's new child and parent, as the head teacher's other phone adds them
        add("students", "{\"id\":\"14532\",\"name\":\"吕小川\",\"banjiId\":\"14511\",\"headPic\":\"1\",\"customHeadPic\":\"\","
                + "\"terminalId\":\"\",\"number\":\"20261452\",\"sex\":\"1\",\"birthday\":\"2019-09-01\"}");
        add("parents", "{\"id\":\"14522\",\"code\":\"13814000022\",\"password\":\"\",\"name\":\"吕小川爸爸\","
                + "\"students\":[\"14532\"],\"pts\":[]}");
        push("T3,1,{\"id\":\"14532\",\"parentName\":\"吕小川爸爸\",\"parentPhone\":\"13814000022\"}");
        waitUntil(() -> contact(contacts, "吕小川爸爸") != null);
        assertEquals("13814000022", ((TextView) contact(contacts, "吕小川爸爸").findViewById(R.id.phone)).getText().toString());

        JSONArray parents = new JSONObject(server()).getJSONArray("parents");
        for (int i = 0; i < parents.length(); i++) {
            if ("14522".equals(parents.getJSONObject(i).getString("id"))) parents.getJSONObject(i).put("code", "13814000023");
        }
        SchoolServer.ensureStarted().store().set("parents", parents.toString());
        push("T3,1,{\"id\":\"14532\",\"parentName\":\"吕小川爸爸\",\"parentPhone\":\"13814000023\"}");
        waitUntil(() -> "13814000023".equals(((TextView) contact(contacts, "吕小川爸爸").findViewById(R.id.phone)).getText().toString()));

        SchoolServer.ensureStarted().store().remove("students", "14532");
        push("T3,0,{\"id\":\"14532\"}");
        waitUntil(() -> contact(contacts, "吕小川爸爸") == null);
        assertTrue(contact(contacts, "苏小禾妈妈") != null);
    }

    @Test
    public void classAndSchoolNoticesSentReachTheOpenAdminLists() throws Exception {
        TabActivity notices = (TabActivity) tab(next(login(1, "13914000001", "123456"), TchAdminMainActivity.class), "schoolmsg");
        Activity school = tab(notices, "nschool");
        Activity classes = tab(notices, "nclass");
        waitUntil(() -> classes.findViewById(R.id.waitingLayout).getVisibility() == View.GONE);

        click(classes, R.id.add);
        TchBanjiMsgSendActivity send = next(classes, TchBanjiMsgSendActivity.class);
        click(send, R.id.add);
        TchBanjiMsgSendToChooseActivity choose = next(send, TchBanjiMsgSendToChooseActivity.class);
        waitUntil(() -> ManageCenterTest.row(choose, "一年级（16）班") != null);
        ManageCenterTest.row(choose, "一年级（16）班").performClick();
        click(choose, R.id.headbutton2);
        back(send, choose);
        type(send, R.id.msgcontent, "周四下午书法展。");
        click(send, R.id.submit);
        toast("通知发送成功");
        assertEquals(0, rows(classes));
        push("T4," + time("班级通知：周四下午书法展。"));
        waitUntil(() -> rows(classes) == 1);
        assertEquals("班级通知：周四下午书法展。", rowText(classes, 0));
        assertEquals("一年级（16）班", name(classes, 0));

        // a school notice from the admin's other phone (kept to this area's child: a real one reaches every child)
        String now = at(0);
        add("messages", "{\"id\":\"14544\",\"fromType\":3,\"fromId\":\"14501\",\"type\":7,\"title\":\"校庆\",\"studentIds\":[\"14531\"],"
                + "\"content\":\"校园通知：下月五日校庆。\",\"time\":\"" + now + "\",\"pics\":[],\"readBy\":[],\"deletedBy\":[]}");
        assertEquals(0, rows(school));
        push("T5," + ms(now));
        waitUntil(() -> rows(school) == 1);
        assertEquals("校园通知：下月五日校庆。", rowText(school, 0));
        assertEquals("校庆（已读0/1）", name(school, 0));
    }

    @Test
    public void noticesToTeachersReachTheOpenListsAndReadOnesLeaveTheTeachersList() throws Exception {
        Activity sentNotices = tab((TabActivity) tab(next(login(1, "13914000001", "123456"), TchAdminMainActivity.class),
                "schoolmsg"), "nteacher");
        waitUntil(() -> sentNotices.findViewById(R.id.waitingLayout).getVisibility() == View.GONE);
        click(sentNotices, R.id.add);
        TchNoticeMsgSendActivity send = next(sentNotices, TchNoticeMsgSendActivity.class);
        type(send, R.id.msgtitle, "书法展布置");
        type(send, R.id.msgcontent, "周三放学后布置书法展。");
        click(send, R.id.submit);
        toast("通知发送成功");
        String first = record("teacherNotices", "title", "书法展布置").getString("id");
        assertEquals(0, rows(sentNotices));
        push("T6," + first);
        waitUntil(() -> rows(sentNotices) == 1);
        assertTrue(name(sentNotices, 0).startsWith("书法展布置（已读0/"));

        TchMsgInfoTabActivity host = (TchMsgInfoTabActivity) tab(teacher(), "msg");
        Activity notices = tab(host, "notice");
        waitUntil(() -> rows(notices) > 0 && "周三放学后布置书法展。".equals(rowText(notices, 0)));
        int before = rows(notices);
        // the admin's next notice, from the admin's other phone
        String second = String.valueOf(Integer.parseInt(first) + 1);
        add("teacherNotices", "{\"id\":\"" + second + "\",\"fromId\":\"14501\",\"title\":\"书法展开幕\",\"content\":\"书法展周五开幕。\","
                + "\"time\":\"" + at(0) + "\",\"readBy\":[],\"deletedBy\":[]}");
        push("T7," + second);
        assertEquals(java.util.List.of("通知提醒|收到新的通知，请前往收到通知查看"), notifications());
        waitUntil(() -> rows(notices) == before + 1);
        assertEquals("书法展周五开幕。", rowText(notices, 0));
        assertTrue(record("teacherNotices", "id", second).getJSONArray("readBy").toString().contains("\"14502\""));

        push("T8," + first + "-" + second); // read on the teacher's other phone
        waitUntil(() -> rows(notices) == before - 1);
        Thread.sleep(1500); // past the list's next poll
        waitUntil(() -> true);
        assertEquals(-1, rowOf(notices, "书法展周五开幕。"));
        assertEquals(-1, rowOf(notices, "周三放学后布置书法展。"));
        assertTrue(record("teacherNotices", "id", first).getJSONArray("readBy").toString().contains("\"14502\""));
    }
}
