package com.belteZa.teacher.admin.managecenter;

import static com.belteZa.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.stub.server.SchoolServer;
import com.belteZa.teacher.TchAdminMainActivity;
import com.belteZa.teacher.TchMainActivity;
import com.belteZa.teacher.widget.TchContactSelectTextView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class ManageCenterTest {
    private static Activity manageCentre(String code) {
        return tab(next(login(1, code, "123456"), TchAdminMainActivity.class), "my");
    }

    /** The row of a list screen (chooseLayout, btLayout) whose first text is this, or null. */
    public static View row(Activity a, String text) {
        ViewGroup list = a.findViewById(a.findViewById(R.id.chooseLayout) != null ? R.id.chooseLayout : R.id.btLayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView t = v.findViewById(R.id.name) != null ? v.findViewById(R.id.name) : v.findViewById(R.id.txt1);
            if (text.equals(t.getText().toString())) return v;
        }
        return null;
    }

    /** Picks the entry with this text in the list dialog on top (choosers, long-press menus). */
    public static void pick(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.listbox_listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) item.findViewById(R.id.bj)).getText().toString())) {
                list.performItemClick(item, i, i);
                waitUntil(() -> true);
                return;
            }
        }
        throw new AssertionError("no " + text);
    }

    /** The finished screen's result goes back to the screen that started it, as Android hands it on. */
    public static void returnTo(Activity from, Activity screen) {
        waitUntil(screen::isFinishing);
        shadowOf(from).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
    }

    /** The record of a server list with this field value, or null. */
    public static JSONObject record(String list, String field, String value) {
        try {
            JSONArray a = new JSONObject(server()).getJSONArray(list);
            for (int i = 0; i < a.length(); i++) {
                if (value.equals(a.getJSONObject(i).optString(field))) return a.getJSONObject(i);
            }
            return null;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void adminSeesMyInfoAndChangesPassword() throws Exception {
        Activity menu = manageCentre("13913000001");
        click(menu, R.id.grxx);
        TchAdminMyInfoActivity info = next(menu, TchAdminMyInfoActivity.class);
        ViewGroup rows = info.findViewById(R.id.myInfoLayout);
        assertEquals("阳光实验小学", ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getText().toString());
        assertEquals("孙主任", ((TextView) rows.getChildAt(1).findViewById(R.id.value)).getText().toString());
        type(info, R.id.oldpasswd, "000000");
        type(info, R.id.newpasswd, "pw1300");
        type(info, R.id.newpasswdrepeat, "pw1301");
        click(info, R.id.submit);
        toast("新密码和确认新密码不一致");
        type(info, R.id.newpasswdrepeat, "pw1300");
        click(info, R.id.submit);
        toast("旧密码错误");
        type(info, R.id.oldpasswd, "123456");
        click(info, R.id.submit);
        toast("密码修改成功");
        assertEquals("pw1300", record("teachers", "id", "13001").getString("password"));
        click(menu, R.id.tcxt);
        assertTrue(menu.getParent().isFinishing());
        next(login(1, "13913000001", "pw1300"), TchAdminMainActivity.class);
    }

    @Test
    public void gradesAreAddedRenamedAndDeleted() throws Exception {
        Activity menu = manageCentre("13900000002");
        click(menu, R.id.njgl);
        TchGradesActivity grades = next(menu, TchGradesActivity.class);
        waitUntil(() -> row(grades, "二年级") != null);
        click(grades, R.id.headexist);
        TchGradeAddActivity add = next(grades, TchGradeAddActivity.class);
        type(add, R.id.name, "九年级");
        click(add, R.id.submit);
        toast("年级添加成功");
        returnTo(grades, add);
        waitUntil(() -> row(grades, "九年级") != null);
        row(grades, "九年级").performClick();
        TchGradeEditActivity edit = next(grades, TchGradeEditActivity.class);
        assertEquals("九年级", text(edit, R.id.name));
        type(edit, R.id.name, "初三");
        click(edit, R.id.submit);
        toast("年级修改成功");
        returnTo(grades, edit);
        waitUntil(() -> row(grades, "初三") != null);
        String id = record("grades", "name", "初三").getString("id");
        row(grades, "初三").performLongClick();
        pick("删除该年级");
        waitUntil(() -> row(grades, "初三") == null);
        assertNull(record("grades", "id", id));
    }

    @Test
    public void coursesAreAddedRenamedAndDeleted() throws Exception {
        Activity menu = manageCentre("13900000002");
        click(menu, R.id.kcsz);
        TchCoursesActivity courses = next(menu, TchCoursesActivity.class);
        waitUntil(() -> row(courses, "英语") != null);
        click(courses, R.id.headexist);
        TchCourseAddActivity add = next(courses, TchCourseAddActivity.class);
        type(add, R.id.name, "科学");
        click(add, R.id.submit);
        toast("课程添加成功");
        returnTo(courses, add);
        waitUntil(() -> row(courses, "科学") != null);
        row(courses, "科学").performClick();
        TchCourseEditActivity edit = next(courses, TchCourseEditActivity.class);
        type(edit, R.id.name, "自然");
        click(edit, R.id.submit);
        toast("课程修改成功");
        returnTo(courses, edit);
        waitUntil(() -> row(courses, "自然") != null);
        assertNull(record("courses", "name", "科学"));
        row(courses, "自然").performLongClick();
        pick("删除该课程");
        waitUntil(() -> row(courses, "自然") == null);
        assertNull(record("courses", "name", "自然"));
    }

    @Test
    public void classesAreAddedWithTheirTeachersEditedAndDeleted() throws Exception {
        Activity menu = manageCentre("13900000002");
        click(menu, R.id.bjxx);
        TchBanjisActivity banjis = next(menu, TchBanjisActivity.class);
        click(banjis, R.id.headexist);
        TchBanjiAddActivity add = next(banjis, TchBanjiAddActivity.class);
        waitUntil(() -> add.findViewById(R.id.showLayout).getVisibility() == View.VISIBLE);
        click(add, R.id.grade);
        pick("二年级");
        type(add, R.id.name, "（7）班");
        click(add, R.id.year);
        ShadowDialog.getLatestDialog().findViewById(R.id.submit).performClick();
        click(add, R.id.leaderTeacher);
        pick("赵老师");
        click(add, R.id.tAdd);
        View courseRow = ((ViewGroup) add.findViewById(R.id.courseLayout)).getChildAt(0);
        courseRow.findViewById(R.id.courseChoose).performClick();
        pick("英语");
        courseRow.findViewById(R.id.teacherChoose).performClick();
        pick("王老师");
        click(add, R.id.submit);
        toast("班级添加成功");
        returnTo(banjis, add);
        waitUntil(() -> row(banjis, "二年级（7）班") != null);
        assertNotNull(row(banjis, "一年级（1）班"));
        Activity positions = tab((TabActivity) tab((TabActivity) menu.getParent(), "phoneset"), "position");
        waitUntil(() -> row(positions, "二年级（7）班") != null);
        JSONObject b = record("banjis", "name", "（7）班");
        String id = b.getString("id");
        assertEquals(String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)), b.getString("year"));
        assertEquals("[{\"courseId\":\"3\",\"teacherId\":\"201\"}]", b.getJSONArray("courseTeachers").toString());
        assertTrue(record("teachers", "id", "203").getJSONArray("mbanji").toString().contains(id));
        assertTrue(record("teachers", "id", "201").getJSONArray("nbanji").toString().contains(id));

        row(banjis, "二年级（7）班").performClick();
        TchBanjiEditActivity edit = next(banjis, TchBanjiEditActivity.class);
        waitUntil(() -> edit.findViewById(R.id.showLayout).getVisibility() == View.VISIBLE);
        assertEquals("赵老师", ((TchContactSelectTextView) edit.findViewById(R.id.leaderTeacher)).getText());
        click(edit, R.id.leaderTeacher);
        pick("王老师");
        ((ViewGroup) edit.findViewById(R.id.courseLayout)).getChildAt(0).findViewById(R.id.delete).performClick();
        click(edit, R.id.submit);
        toast("班级修改成功");
        returnTo(banjis, edit);
        waitUntil(() -> "[]".equals(record("banjis", "id", id).optJSONArray("courseTeachers").toString()));
        assertFalse(record("teachers", "id", "203").getJSONArray("mbanji").toString().contains(id));
        assertTrue(record("teachers", "id", "201").getJSONArray("mbanji").toString().contains(id));
        assertFalse(record("teachers", "id", "201").getJSONArray("nbanji").toString().contains(id));

        row(banjis, "二年级（7）班").performLongClick();
        pick("删除该班级");
        waitUntil(() -> row(banjis, "二年级（7）班") == null);
        assertNull(record("banjis", "id", id));
        assertFalse(record("teachers", "id", "201").getJSONArray("mbanji").toString().contains(id));
    }

    @Test
    public void teachersAreAddedAndCanLogInEditedAndDeleted() throws Exception {
        Activity menu = manageCentre("13900000002");
        click(menu, R.id.jsxx);
        TchTeachersActivity teachers = next(menu, TchTeachersActivity.class);
        waitUntil(() -> row(teachers, "赵老师") != null);
        click(teachers, R.id.headexist);
        TchTeacherAddActivity add = next(teachers, TchTeacherAddActivity.class);
        type(add, R.id.loginName, "zhou13");
        type(add, R.id.loginPwd, "abc123");
        type(add, R.id.name, "周老师");
        type(add, R.id.mobile, "13912345678");
        click(add, R.id.genderFemale);
        click(add, R.id.submit);
        toast("教师添加成功");
        returnTo(teachers, add);
        waitUntil(() -> row(teachers, "周老师") != null);
        assertEquals("13912345678", ((TextView) row(teachers, "周老师").findViewById(R.id.phone)).getText().toString());
        next(login(1, "zhou13", "abc123"), TchMainActivity.class);

        next(login(1, "13900000002", "123456"), TchAdminMainActivity.class);
        row(teachers, "周老师").performClick();
        TchTeacherEditActivity edit = next(teachers, TchTeacherEditActivity.class);
        waitUntil(() -> "zhou13".equals(text(edit, R.id.loginName)));
        assertEquals("教师", text(edit, R.id.roleName));
        type(edit, R.id.name, "周红");
        click(edit, R.id.submit);
        toast("教师修改成功");
        returnTo(teachers, edit);
        waitUntil(() -> row(teachers, "周红") != null);
        assertEquals(2, record("teachers", "code", "zhou13").getInt("sex"));
        row(teachers, "周红").performLongClick();
        pick("删除该教师");
        waitUntil(() -> row(teachers, "周红") == null);
        assertNull(record("teachers", "code", "zhou13"));
    }

    @Test
    public void wifiHotspotsOfBothKindsAreAddedEditedAndDeleted() throws Exception {
        Activity menu = manageCentre("13900000002");
        click(menu, R.id.wifi);
        TchWifiActivity wifi = next(menu, TchWifiActivity.class);
        waitUntil(() -> row(wifi, "YGSY_XY_DM") != null);
        assertEquals("WIFI考勤", ((TextView) row(wifi, "YGSY_XY_JXL").findViewById(R.id.txt3)).getText().toString());
        assertEquals("电子围栏", ((TextView) row(wifi, "YGSY_XY_DM").findViewById(R.id.txt3)).getText().toString());
        click(wifi, R.id.headexist);
        TchWifiAddActivity add = next(wifi, TchWifiAddActivity.class);
        assertEquals("YGSY_XY_", text(add, R.id.name));
        type(add, R.id.name, "YGSY_XY_TSG");
        type(add, R.id.wifi_dec, "图书馆");
        click(add, R.id.icon_alarm);
        click(add, R.id.submit);
        toast("WIFI添加成功");
        returnTo(wifi, add);
        waitUntil(() -> row(wifi, "YGSY_XY_TSG") != null);
        JSONObject w = record("schoolWifiSets", "wifiName", "TSG");
        assertEquals("0/1", w.getString("isAttence") + "/" + w.getString("isAlarm"));
        String wid = w.getString("id");

        row(wifi, "YGSY_XY_TSG").performClick();
        TchWifiEditActivity edit = next(wifi, TchWifiEditActivity.class);
        assertEquals("图书馆", text(edit, R.id.wifi_dec));
        click(edit, R.id.icon_kaoqin);
        click(edit, R.id.submit);
        toast("WIFI修改成功");
        returnTo(wifi, edit);
        waitUntil(() -> "1".equals(record("schoolWifiSets", "id", wid).optString("isAttence")));
        waitUntil(() -> "WIFI考勤".equals(((TextView) row(wifi, "YGSY_XY_TSG").findViewById(R.id.txt3)).getText().toString()));
        assertEquals("0", record("schoolWifiSets", "wifiName", "TSG").getString("isAlarm"));
        row(wifi, "YGSY_XY_TSG").performLongClick();
        pick("删除该WIFI");
        waitUntil(() -> row(wifi, "YGSY_XY_TSG") == null);
        assertNull(record("schoolWifiSets", "wifiName", "TSG"));
    }

    @Test
    public void attendanceWindowsAreSavedAndLoadedWithTheirDaysSundayIncluded() throws Exception {
        String seeded = new JSONObject(server()).getJSONObject("wifiAttence").toString();
        try {
            Activity menu = manageCentre("13900000002");
            click(menu, R.id.wifi_time_set);
            TchWifiTimeSettingActivity times = next(menu, TchWifiTimeSettingActivity.class);
            waitUntil(() -> "7:00-8:00".equals(text(times, R.id.clockTime1)));
            assertEquals("周一 周二 周三 周四 周五", text(times, R.id.weekDayTxt1).trim());
            assertEquals("16:30-17:30", text(times, R.id.clockTime2));
            click(times, R.id.clockOC3);
            click(times, R.id.weekDayTxt3);
            View dialog = popup();
            ((TextView) dialog.findViewById(R.id.clockTimeTxt)).setText("19:00-20:00");
            int[] days = {R.id.weekDayTxt1, R.id.weekDayTxt2, R.id.weekDayTxt3, R.id.weekDayTxt4, R.id.weekDayTxt5,
                    R.id.weekDayTxt6, R.id.weekDayTxt7};
            for (int d : days) {
                if ((Integer) dialog.findViewById(d).getTag() == 1) dialog.findViewById(d).performClick();
            }
            dialog.findViewById(R.id.submit).performClick();
            toast(times.getString(R.string.toast_need_choose_weekday));
            dialog.findViewById(R.id.weekDayTxt6).performClick();
            dialog.findViewById(R.id.weekDayTxt7).performClick();
            dialog.findViewById(R.id.submit).performClick();
            assertEquals("周日 周六", text(times, R.id.weekDayTxt3));
            click(times, R.id.submit);
            toast("保存成功！");
            assertEquals("0-0,0-0,1140-1200," + "420-480,990-1050,0-0,".repeat(5) + "0-0,0-0,1140-1200##1,1,1,",
                    new JSONObject(server()).getJSONObject("wifiAttence").getString("timeRange"));

            click(menu, R.id.wifi_time_set);
            TchWifiTimeSettingActivity again = next(menu, TchWifiTimeSettingActivity.class);
            waitUntil(() -> "19:00-20:00".equals(text(again, R.id.clockTime3)));
            assertEquals("周日 周六", text(again, R.id.weekDayTxt3).trim());
            click(again, R.id.weekDayTxt3);
            StringBuilder chosen = new StringBuilder();
            for (int d : days) chosen.append(popup().findViewById(d).getTag());
            assertEquals("0000011", chosen.toString());
        } finally {
            SchoolServer.ensureStarted().store().set("wifiAttence", seeded);
        }
    }

    @Test
    public void emptyFieldsTakenNamesAndRecordsInUseAreRefused() {
        Activity menu = manageCentre("13900000002");
        click(menu, R.id.njgl);
        TchGradesActivity grades = next(menu, TchGradesActivity.class);
        waitUntil(() -> row(grades, "一年级") != null);
        row(grades, "一年级").performLongClick();
        pick("删除该年级");
        toast("该年级下还有班级，不能删除");
        assertNotNull(row(grades, "一年级"));
        click(grades, R.id.headexist);
        TchGradeAddActivity grade = next(grades, TchGradeAddActivity.class);
        click(grade, R.id.submit);
        toast("请输入年级名称");
        type(grade, R.id.name, "一年级");
        click(grade, R.id.submit);
        toast("年级名称已存在");

        click(menu, R.id.jsxx);
        TchTeachersActivity teachers = next(menu, TchTeachersActivity.class);
        click(teachers, R.id.headexist);
        TchTeacherAddActivity teacher = next(teachers, TchTeacherAddActivity.class);
        click(teacher, R.id.submit);
        toast("请输入用户名");
        type(teacher, R.id.loginName, "13900000001");
        type(teacher, R.id.loginPwd, "123456");
        type(teacher, R.id.name, "王二");
        type(teacher, R.id.mobile, "12345");
        click(teacher, R.id.submit);
        toast("请输入有效的11位手机号码");
        type(teacher, R.id.mobile, "");
        click(teacher, R.id.submit);
        toast("用户名已存在");
        waitUntil(() -> row(teachers, "赵老师") != null);
        row(teachers, "赵老师").performLongClick();
        pick("删除该教师");
        toast("该教师是班主任或任课老师，不能删除");
        assertNotNull(record("teachers", "id", "203"));
    }
}
