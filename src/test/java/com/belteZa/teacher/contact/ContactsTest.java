package com.belteZa.teacher.contact;

import static com.belteZa.Ui.*;
import static com.belteZa.msginfo.Msgs.back;
import static com.belteZa.teacher.admin.managecenter.ManageCenterTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.stub.server.SchoolServer;
import com.belteZa.teacher.TchMainActivity;
import com.belteZa.teacher.TchWifiCheckSetActivity;
import com.belteZa.teacher.msgsend.TchMsgSendActivity;
import com.belteZa.widget.WordWrapView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class ContactsTest {
    /** The contacts row (class or parent) whose name is this, or null. */
    private static View row(Activity contacts, String name) {
        ViewGroup list = contacts.findViewById(R.id.contactsLayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private static String phone(View row) {
        return ((TextView) row.findViewById(R.id.phone)).getText().toString();
    }

    @Test
    public void classMessageAndAStudentAddedEditedAndDeleted() throws Exception {
        TchMainActivity home = next(login(1, "13911000001", "123456"), TchMainActivity.class);
        Activity contacts = tab(home, "contact");
        waitUntil(() -> row(contacts, "钱小宝妈妈") != null);
        assertEquals("13811000001", phone(row(contacts, "钱小宝妈妈")));

        row(contacts, "一年级（5）班").performClick();
        TchMsgSendActivity send = next(contacts, TchMsgSendActivity.class);
        assertEquals("一年级（5）班", ((TextView) ((WordWrapView) send.findViewById(R.id.msgto)).getChildAt(0)).getText().toString());
        click(send, R.id.msgtype);
        ((ViewGroup) popup().findViewById(R.id.itemLL)).getChildAt(1).performClick(); // 班级通知
        type(send, R.id.msgcontent, "明天春游，请带午餐。");
        click(send, R.id.submit);
        toast("信息发送成功");
        JSONObject sent = record("messages", "content", "班级通知：明天春游，请带午餐。");
        assertEquals("[\"11011\"]", sent.getJSONArray("banjiIds").toString());
        assertTrue(sent.getJSONArray("studentIds").toString().contains("\"11301\",\"11302\""));

        click(contacts, R.id.newContact);
        TchContactAddActivity add = next(contacts, TchContactAddActivity.class);
        type(add, R.id.parentPhone, "1381100000");
        click(add, R.id.submit);
        toast("请输入有效的11位手机号码");
        type(add, R.id.parentName, "蒋小飞爸爸");
        type(add, R.id.parentPhone, "13811000005");
        type(add, R.id.name, "蒋小飞");
        type(add, R.id.number, "20261105");
        click(add, R.id.birthday);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        click(add, R.id.submit);
        toast("学生家长添加成功");
        back(contacts, add);
        assertEquals("13811000005", phone(row(contacts, "蒋小飞爸爸")));
        JSONObject student = record("students", "name", "蒋小飞");
        assertEquals("11011", student.getString("banjiId"));
        assertTrue(record("parents", "code", "13811000005").getJSONArray("students").toString().contains(student.getString("id")));

        row(contacts, "蒋小飞爸爸").performClick();
        TchContactInfoActivity info = next(contacts, TchContactInfoActivity.class);
        waitUntil(() -> info.findViewById(R.id.editlayout).getVisibility() == View.VISIBLE);
        assertEquals("蒋小飞爸爸", text(info, R.id.parentNameE));
        assertEquals("蒋小飞", text(info, R.id.nameE));
        assertEquals("一年级（5）班", text(info, R.id.classNameE));
        type(info, R.id.parentPhoneE, "13811000006");
        click(info, R.id.submitE);
        toast("学生家长保存成功");
        back(contacts, info);
        assertEquals("13811000006", phone(row(contacts, "蒋小飞爸爸")));
        assertEquals("蒋小飞爸爸", record("parents", "code", "13811000006").getString("name"));

        row(contacts, "蒋小飞爸爸").performClick();
        TchContactInfoActivity valid = next(contacts, TchContactInfoActivity.class);
        waitUntil(() -> valid.findViewById(R.id.editlayout).getVisibility() == View.VISIBLE);
        type(valid, R.id.parentPhoneE, "17711000007"); // a valid number whose second digit is 7
        ShadowToast.reset();
        click(valid, R.id.submitE);
        toast("学生家长保存成功");
        back(contacts, valid);
        assertEquals("17711000007", phone(row(contacts, "蒋小飞爸爸")));

        row(contacts, "蒋小飞爸爸").performClick();
        TchContactInfoActivity again = next(contacts, TchContactInfoActivity.class);
        waitUntil(() -> again.findViewById(R.id.editlayout).getVisibility() == View.VISIBLE);
        click(again, R.id.deleteE);
        popup().findViewById(R.id.submit).performClick();
        toast("学生家长删除成功");
        back(contacts, again);
        assertNull(row(contacts, "蒋小飞爸爸"));
        assertNull(record("students", "name", "蒋小飞"));

        row(contacts, "卫小安妈妈").performClick(); // a class the teacher only teaches: read only
        TchContactInfoActivity view = next(contacts, TchContactInfoActivity.class);
        waitUntil(() -> view.findViewById(R.id.viewlayout).getVisibility() == View.VISIBLE);
        assertEquals("卫小安妈妈", text(view, R.id.parentNameV));
        assertEquals("卫小安", text(view, R.id.nameV));
        assertEquals("女", text(view, R.id.genderV));
        assertEquals("二年级（5）班", text(view, R.id.classNameV));
    }

    @Test
    public void refusedPhoneStudentGoneMeanwhileOtherClassChildAndEndedSession() throws Exception {
        TchMainActivity home = next(login(1, "13911000001", "123456"), TchMainActivity.class);
        Activity contacts = tab(home, "contact");
        waitUntil(() -> row(contacts, "褚小乐爸爸") != null);
        row(contacts, "褚小乐爸爸").performClick();
        TchContactInfoActivity info = next(contacts, TchContactInfoActivity.class);
        waitUntil(() -> info.findViewById(R.id.editlayout).getVisibility() == View.VISIBLE);
        type(info, R.id.parentPhoneE, "13811000001"); // 钱小宝妈妈's
        click(info, R.id.submitE);
        toast("请输入学生生日");
        click(info, R.id.birthdayE);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        click(info, R.id.submitE);
        toast("该手机号已是其他家长的账号");
        assertEquals("13811000004", record("parents", "id", "11104").getString("code"));

        SchoolServer.ensureStarted().store().remove("students", "11304"); // e.g. removed on the teacher's other phone
        back(contacts, info);
        row(contacts, "褚小乐爸爸").performClick();
        TchContactInfoActivity gone = next(contacts, TchContactInfoActivity.class);
        toast("学生家长信息不存在");
        back(contacts, gone);
        assertNull(row(contacts, "褚小乐爸爸"));

        TchMsgSendActivity reply = open(TchMsgSendActivity.class, new Intent().putExtra("totype", 1)
                .putExtra("toid", "301").putExtra("toname", "张明爸爸").putExtra("msgtype", -1)); // 张明 is in another class
        type(reply, R.id.msgcontent, "请注意安全。");
        click(reply, R.id.submit);
        toast("收信人不是您班级的学生");

        SchoolServer.ensureStarted().store().signOutAll(true, "11201"); // e.g. the password was changed elsewhere
        TchWifiCheckSetActivity wifi = open(TchWifiCheckSetActivity.class, new Intent());
        waitUntil(() -> wifi.findViewById(R.id.waitingFailText).getVisibility() == View.VISIBLE);
    }
}
