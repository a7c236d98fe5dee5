package com.belteZa.teacher.admin.msg;

import static com.belteZa.Ui.*;
import static com.belteZa.msginfo.Msgs.backToTab;
import static com.belteZa.msginfo.Msgs.pickMenu;
import static com.belteZa.msginfo.Msgs.row;
import static com.belteZa.msginfo.Msgs.rowText;
import static com.belteZa.msginfo.Msgs.rows;
import static com.belteZa.teacher.admin.managecenter.ManageCenterTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.TabActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.msginfo.MsgReceiveInfoActivity;
import com.belteZa.msginfo.MsgReceiveInfoDetailActivity;
import com.belteZa.stub.server.SchoolServer;
import com.belteZa.teacher.TchAdminMainActivity;
import com.belteZa.teacher.admin.managecenter.ManageCenterTest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class AdminNoticesTest {
    /** The notices tab host (通知全校 / 通知班级 / 通知老师) of admin 12001, whose sent lists only these tests fill. */
    private static TabActivity notices() {
        return (TabActivity) tab(next(login(1, "13912000001", "123456"), TchAdminMainActivity.class), "schoolmsg");
    }

    private static String name(Activity list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.name)).getText().toString();
    }

    /** The parent 12101 opens the newest notice of a box (notice_1 school, notice_3 class); returns its text. */
    private static String parentsNewest(int box) {
        Activity tab = tab(next(login(0, "13812000001", "123456"), MaipuMainActivity.class), "msg");
        click(tab, box);
        MsgReceiveInfoActivity list = next(tab, MsgReceiveInfoActivity.class);
        waitUntil(() -> rows(list) > 0);
        row(list, 0).performClick();
        return text(next(list, MsgReceiveInfoDetailActivity.class), R.id.msg);
    }

    /** How many parents have a child in the message record's studentIds. */
    private static int parentsOf(JSONObject m) throws Exception {
        JSONArray parents = new JSONObject(server()).getJSONArray("parents");
        int n = 0;
        for (int i = 0; i < parents.length(); i++) {
            JSONArray kids = parents.getJSONObject(i).getJSONArray("students");
            boolean theirs = false;
            for (int k = 0; k < kids.length(); k++) theirs |= m.getJSONArray("studentIds").toString().contains("\"" + kids.getString(k) + "\"");
            if (theirs) n++;
        }
        return n;
    }

    @Test
    public void schoolNoticeIsPagedSentReadByParentsAndDeleted() throws Exception {
        Activity list = tab(notices(), "nschool");
        waitUntil(() -> rows(list) == 10);
        assertEquals("第11周安排（已读0/1）", name(list, 0));
        assertEquals("校园通知：第11周教学安排已发布。", rowText(list, 0));
        ListView lv = (ListView) list.findViewById(R.id.xListView);
        lv.getAdapter().getView(11, null, lv).performClick(); // "查看更多"
        waitUntil(() -> rows(list) == 11);
        assertEquals("第1周安排（已读0/1）", name(list, 10));

        click(list, R.id.add);
        TchSchoolMsgSendActivity send = next(list, TchSchoolMsgSendActivity.class);
        type(send, R.id.msgtitle, "运动会");
        type(send, R.id.msgcontent, "下周三举行秋季运动会。");
        click(send, R.id.submit);
        toast("通知发送成功");
        assertEquals("", text(send, R.id.msgtitle));
        JSONObject sent = record("messages", "title", "运动会");
        assertEquals("校园通知：下周三举行秋季运动会。", sent.getString("content"));
        assertEquals(3, sent.getInt("fromType"));
        assertEquals(7, sent.getInt("type"));

        // the parent of a child of the school finds it among the school notices and reads it
        assertEquals("校园通知：下周三举行秋季运动会。", parentsNewest(R.id.notice_1));
        waitUntil(() -> record("messages", "title", "运动会").toString().contains("\"readBy\":[\"12101\"]"));

        TabActivity tabs = notices();
        Activity again = tab(tabs, "nschool");
        waitUntil(() -> rows(again) == 10);
        String seen = "运动会（已读1/" + parentsOf(sent) + "）";
        assertEquals(seen, name(again, 0));
        row(again, 0).performClick();
        TchSchoolMsgSendInfoDetailActivity detail = next(again, TchSchoolMsgSendInfoDetailActivity.class);
        assertEquals("校园通知：" + seen, text(detail, R.id.headtitle2));
        assertEquals("校园通知：下周三举行秋季运动会。", text(detail, R.id.msg));
        click(detail, R.id.delete);
        popup().findViewById(R.id.submit).performClick();
        toast("通知删除成功");
        backToTab(tabs, TchSchoolMsgSendInfoActivity.RESULT_CODE_DELETE_SCH, detail);
        assertEquals("第11周安排（已读0/1）", name(again, 0));
        assertNull(record("messages", "id", sent.getString("id")));
    }

    @Test
    public void classNoticeGoesToTheChosenClassesParentsAndIsDeleted() throws Exception {
        Activity list = tab(notices(), "nclass");
        click(list, R.id.add);
        TchBanjiMsgSendActivity send = next(list, TchBanjiMsgSendActivity.class);
        click(send, R.id.add);
        TchBanjiMsgSendToChooseActivity choose = next(send, TchBanjiMsgSendToChooseActivity.class);
        waitUntil(() -> ManageCenterTest.row(choose, "二年级（2）班") != null);
        ManageCenterTest.row(choose, "二年级（2）班").performClick();
        click(choose, R.id.headbutton2);
        com.belteZa.msginfo.Msgs.back(send, choose);
        ViewGroup to = send.findViewById(R.id.msgto);
        assertEquals("二年级（2）班", ((TextView) to.getChildAt(0)).getText().toString());
        type(send, R.id.msgcontent, "周五下午开家长会。");
        click(send, R.id.submit);
        toast("通知发送成功");
        JSONObject sent = record("messages", "content", "班级通知：周五下午开家长会。");
        assertEquals("[\"12301\",\"12302\"]", sent.getJSONArray("studentIds").toString());
        assertEquals(6, sent.getInt("type"));

        assertEquals("班级通知：周五下午开家长会。", parentsNewest(R.id.notice_3));

        Activity again = tab(notices(), "nclass");
        waitUntil(() -> rows(again) > 0 && "班级通知：周五下午开家长会。".equals(rowText(again, 0)));
        assertEquals("二年级（2）班", name(again, 0));
        row(again, 0).performClick();
        TchBanjiMsgSendInfoDetailActivity detail = next(again, TchBanjiMsgSendInfoDetailActivity.class);
        assertEquals("发送给二年级（2）班的通知", text(detail, R.id.headtitle2));
        assertEquals("通知班级：二年级（2）班", text(detail, R.id.sendto));
        row(again, 0).performLongClick();
        pickMenu(0); // "删除该通知"
        waitUntil(() -> rows(again) == 0 || !"班级通知：周五下午开家长会。".equals(rowText(again, 0)));
        assertNull(record("messages", "id", sent.getString("id")));
    }

    @Test
    public void noticeToTeachersShowsHowManyReadItAndIsDeleted() throws Exception {
        Activity list = tab(notices(), "nteacher");
        click(list, R.id.add);
        TchNoticeMsgSendActivity send = next(list, TchNoticeMsgSendActivity.class);
        type(send, R.id.msgtitle, "教研会");
        type(send, R.id.msgcontent, "周四下午三点会议室教研会。");
        click(send, R.id.submit);
        toast("通知发送成功");
        JSONObject sent = record("teacherNotices", "title", "教研会");
        assertEquals("12001", sent.getString("fromId"));
        JSONArray teachers = new JSONObject(server()).getJSONArray("teachers");
        int all = 0;
        for (int i = 0; i < teachers.length(); i++) if (!"1".equals(teachers.getJSONObject(i).getString("role"))) all++;
        ((TchNoticeMsgSendInfoActivity) list).onRefresh(); // pulled down
        waitUntil(() -> rows(list) > 0 && name(list, 0).startsWith("教研会"));
        assertEquals("教研会（已读0/" + all + "）", name(list, 0));

        // teacher 201 reads it in the teachers' notice box
        JSONArray notes = new JSONObject(server()).getJSONArray("teacherNotices");
        for (int i = 0; i < notes.length(); i++) {
            if (notes.getJSONObject(i).getString("id").equals(sent.getString("id"))) notes.getJSONObject(i).put("readBy", new JSONArray("[\"201\"]"));
        }
        SchoolServer.ensureStarted().store().set("teacherNotices", notes.toString());

        TabActivity tabs = notices();
        Activity again = tab(tabs, "nteacher");
        waitUntil(() -> rows(again) > 0);
        row(again, 0).performClick();
        TchNoticeMsgSendInfoDetailActivity detail = next(again, TchNoticeMsgSendInfoDetailActivity.class);
        assertEquals("老师通知：教研会（已读1/" + all + "）", text(detail, R.id.headtitle2));
        assertEquals("周四下午三点会议室教研会。", text(detail, R.id.msg));
        click(detail, R.id.delete);
        popup().findViewById(R.id.submit).performClick();
        toast("通知删除成功");
        backToTab(tabs, TchNoticeMsgSendInfoActivity.RESULT_CODE_DELETE, detail);
        assertFalse(rows(again) > 0 && name(again, 0).startsWith("教研会"));
        assertNull(record("teacherNotices", "id", sent.getString("id")));
    }

    @Test
    public void emptyTitlesTextsAndNoClassAreRefused() {
        Activity list = tab(notices(), "nschool");
        click(list, R.id.add);
        TchSchoolMsgSendActivity school = next(list, TchSchoolMsgSendActivity.class);
        type(school, R.id.msgcontent, "无标题的通知");
        click(school, R.id.submit);
        toast("请输入发送标题");
        type(school, R.id.msgtitle, "标题");
        type(school, R.id.msgcontent, "  ");
        click(school, R.id.submit);
        toast("请输入发送内容");

        Activity classes = tab((TabActivity) list.getParent(), "nclass");
        click(classes, R.id.add);
        TchBanjiMsgSendActivity send = next(classes, TchBanjiMsgSendActivity.class);
        click(send, R.id.submit);
        toast("请输入发送内容");
        type(send, R.id.msgcontent, "没有班级的通知");
        click(send, R.id.submit);
        toast("请选择通知班级");
        click(send, R.id.add);
        TchBanjiMsgSendToChooseActivity choose = next(send, TchBanjiMsgSendToChooseActivity.class);
        waitUntil(() -> ManageCenterTest.row(choose, "二年级（2）班") != null);
        click(choose, R.id.headbutton2);
        toast("请选择收信人");
        ManageCenterTest.row(choose, "二年级（2）班").performClick();
        click(choose, R.id.headbutton2);
        com.belteZa.msginfo.Msgs.back(send, choose);
        ViewGroup to = send.findViewById(R.id.msgto);
        to.getChildAt(0).performClick();
        toast("至少保留一个班级");
        assertEquals(1, to.getChildCount());

        Activity teachers = tab((TabActivity) list.getParent(), "nteacher");
        click(teachers, R.id.add);
        TchNoticeMsgSendActivity notice = next(teachers, TchNoticeMsgSendActivity.class);
        type(notice, R.id.msgcontent, "无标题的老师通知");
        click(notice, R.id.submit);
        toast("请输入发送标题");
        assertFalse(server().contains("无标题") || server().contains("没有班级的通知"));
    }
}
