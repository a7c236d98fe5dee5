package com.belteZa.main;

import static com.belteZa.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.main.personalCenter.PersonalCenterActivity;
import com.belteZa.msginfo.NoticeInfoTabActivity;
import com.belteZa.stub.server.SchoolServer;
import com.belteZa.widget.time.WheelView;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class HomeTest {
    /** The drawable resource an image view shows (its picture, or its background when it has none). */
    public static int shows(Activity a, int id) {
        ImageView v = (ImageView) a.findViewById(id);
        return shadowOf(v.getDrawable() != null ? v.getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    public static MaipuMainActivity home(String code) {
        return next(login(0, code, "123456"), MaipuMainActivity.class);
    }

    /** Taps a row of the shown child / watch list (MenuListBoxDialog). */
    public static void choose(int row) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listbox_listview);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** A text (id nc or bj) of a row of the shown child / watch list. */
    static String chooser(int row, int id) {
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listbox_listview);
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /** Slides the list's row left with the finger and taps the "删除" that it uncovers. */
    static void slideAway(ListView list, int row) {
        View item = list.getChildAt(row);
        float y = item.getTop() + item.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        float[] xs = {300, 250, 150, 50};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, y, 0));
        assertTrue(item.getScrollX() > 0);
        ((ViewGroup) item).getChildAt(1).performClick();
    }

    static String row(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The visible texts of a list of rows: " | " between the texts of a row, "; " between rows. */
    public static String rows(Activity a, int id) {
        ViewGroup list = (ViewGroup) a.findViewById(id);
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            all.append(i > 0 ? "; " : "").append(texts(list.getChildAt(i)).replaceFirst("^ \\| ", ""));
        }
        return all.toString();
    }

    private static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            return t.length() == 0 ? "" : " | " + t;
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    static void pickDate(Activity a, int id, int year, int month, int day) {
        click(a, id);
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.year)).setCurrentItem(year - 1900);
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(month - 1);
        ((WheelView) picker.findViewById(R.id.day)).setCurrentItem(day - 1);
        picker.findViewById(R.id.submit).performClick();
    }

    private static int punchCards() {
        Matcher m = Pattern.compile("\"punchCards\":(\\d+)").matcher(server());
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    @Test
    public void homeShowsTheChildTheWatchAndWhatIsNew() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int punched = punchCards();
        MaipuMainActivity home = home("13800000001");
        MenuActivity menu = (MenuActivity) tab(home, "main");
        waitUntil(() -> "(离线)".equals(text(menu, R.id.status)));
        assertEquals("张明", text(menu, R.id.user_name));
        assertEquals(R.drawable.headpic1, shows(menu, R.id.headpic));
        assertEquals(R.drawable.battery_4, shows(menu, R.id.battery));
        assertEquals(R.drawable.signal_4, shows(menu, R.id.signal));
        assertEquals(R.drawable.mp_head_m1_u, shows(menu, R.id.iv_msg));
        assertEquals(R.drawable.mp_head_m2_u, shows(menu, R.id.iv_alarm_record));
        assertEquals(R.drawable.mp_m6_u, shows(menu, R.id.fun_zy));
        assertEquals(R.drawable.mp_m9_u, shows(menu, R.id.fun_dp));
        assertEquals(R.drawable.tabs_mp_p2_u_o, shadowOf(home.getTabHost().getTabWidget().getChildTabViewAt(1)
                .findViewById(R.id.icon).getBackground()).getCreatedFromResId());
        ViewFlipper banner = (ViewFlipper) menu.findViewById(R.id.flipper);
        assertEquals(2, banner.getChildCount());
        waitUntil(() -> ((ImageView) banner.getChildAt(1)).getDrawable() != null);
        waitUntil(() -> punchCards() > punched);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.headexist).getVisibility());
        assertTrue(tab(home, "msg") instanceof NoticeInfoTabActivity);
        assertEquals(View.VISIBLE, home.findViewById(R.id.headexist).getVisibility());
        assertTrue(tab(home, "my") instanceof PersonalCenterActivity);
        assertEquals("个人中心", text(home, R.id.headtitle));

        Activity y1 = tab(home("13800000002"), "main");
        assertTrue(y1 instanceof MenuY1Activity);
        waitUntil(() -> text(y1, R.id.status).startsWith("(联网:"));
        assertEquals(R.drawable.mp_head_m1_u, shows(y1, R.id.iv_msg));
        assertEquals(R.drawable.mp_head_m2_u, shows(y1, R.id.iv_alarm_record));
        assertEquals(R.drawable.battery_2, shows(y1, R.id.battery));
        click(y1, R.id.iv_msg);
        next(y1, SyncMsgActivity.class);
        click(y1, R.id.iv_alarm_record);
        next(y1, AlarmRecordActivity.class);
        Activity seen = tab(home("13800000002"), "main"); // nothing new since: both marks stay off
        waitUntil(() -> text(seen, R.id.status).startsWith("(联网:"));
        assertEquals(R.drawable.mp_head_m1, shows(seen, R.id.iv_msg));
        assertEquals(R.drawable.mp_head_m2, shows(seen, R.id.iv_alarm_record));
        Activity y2 = tab(home("13800000003"), "main");
        assertTrue(y2 instanceof MenuY2Activity);
        waitUntil(() -> text(y2, R.id.status).startsWith("(关机:"));
    }

    @Test
    public void switchingChildOrWatchChangesTheHome() {
        MaipuMainActivity home = home("13800000004");
        Activity nobody = tab(home, "main");
        assertEquals("138****0004", text(nobody, R.id.user_name));
        click(nobody, R.id.fun_ks);
        toast("还没有绑定学生，暂不能使用此功能");
        click(nobody, R.id.iv_alarm_record);
        toast("还没有绑定手表，暂不能使用此功能");
        click(tab(home, "my"), R.id.qhhz);
        toast("还没有绑定手表，暂不能使用此功能");

        home = home("13870000003");
        Activity menu = tab(home, "main");
        assertEquals("孙小月", text(menu, R.id.user_name));
        click(menu, R.id.user_name);
        assertEquals("学生：孙小月\n（校徽：860000000007403） 一年级（1）班", chooser(1, R.id.nc) + " " + chooser(1, R.id.bj));
        assertEquals("学生证：860000000007404", chooser(4, R.id.nc));
        choose(2);
        home = next(home, MaipuMainActivity.class);
        menu = tab(home, "main");
        assertTrue(menu instanceof MenuY2Activity);
        assertEquals("孙小星", text(menu, R.id.user_name));
        click(menu, R.id.fun_position);
        toast("还没有绑定手表，暂不能使用此功能");

        click(tab(home, "my"), R.id.qhhz);
        choose(4);
        home = next(home, MaipuMainActivity.class);
        Activity watchOnly = tab(home, "main");
        assertTrue(watchOnly instanceof MenuActivity);
        waitUntil(() -> "宝贝".equals(text(watchOnly, R.id.user_name)));
        click(watchOnly, R.id.fun_kcb);
        toast("还没有绑定学生，暂不能使用此功能");
    }

    @Test
    public void deviceMessagesAndAlarmRecordsAreDeletedBySliding() {
        Activity menu = tab(home("13870000001"), "main");
        click(menu, R.id.iv_msg);
        ListView msgs = (ListView) next(menu, SyncMsgActivity.class).findViewById(R.id.id_listview);
        waitUntil(() -> msgs.getChildCount() == 3);
        assertEquals("低电提醒", row(msgs, 0, R.id.title));
        assertEquals("18:10 2026/12/11", row(msgs, 0, R.id.time));
        assertEquals("【周小雨】电量低于20%", row(msgs, 0, R.id.msg));
        slideAway(msgs, 0);
        waitUntil(() -> !server().contains("\"id\":\"7013\""));
        waitUntil(() -> msgs.getChildCount() == 2 && "离校提醒".equals(row(msgs, 0, R.id.title)));
        click(menu, R.id.iv_msg);
        ListView again = (ListView) next(menu, SyncMsgActivity.class).findViewById(R.id.id_listview);
        waitUntil(() -> again.getChildCount() == 2 && "离校提醒".equals(row(again, 0, R.id.title)));

        click(menu, R.id.iv_alarm_record);
        ListView alarms = (ListView) next(menu, AlarmRecordActivity.class).findViewById(R.id.id_listview);
        waitUntil(() -> alarms.getChildCount() == 2);
        assertEquals("【周小雨】离开了安全区域", row(alarms, 0, R.id.msg));
        slideAway(alarms, 1);
        waitUntil(() -> !server().contains("\"id\":\"7014\""));
        click(menu, R.id.iv_alarm_record);
        ListView left = (ListView) next(menu, AlarmRecordActivity.class).findViewById(R.id.id_listview);
        waitUntil(() -> left.getChildCount() == 1 && "越界报警".equals(row(left, 0, R.id.title)));
    }

    @Test
    public void signInCountsByDay() {
        Activity menu = tab(home("13870000001"), "main");
        ConnectivityManager network = (ConnectivityManager) menu.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo on = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        click(menu, R.id.iv_sign_today);
        LoginTimesActivity times = next(menu, LoginTimesActivity.class);
        toast("网络未连接，请检查网络设置");
        assertEquals(View.VISIBLE, times.findViewById(R.id.waitingFailText).getVisibility());
        shadowOf(network).setActiveNetworkInfo(on);
        click(times, R.id.waitingFailText);
        waitUntil(() -> "2026-12-11 | 2; 2026-12-10 | 1".equals(rows(times, R.id.chooseLayout)));
    }

    @Test
    public void attendanceBetweenTwoChosenDates() {
        Activity menu = tab(home("13870000001"), "main");
        click(menu, R.id.fun_kq);
        CheckInfoActivity check = next(menu, CheckInfoActivity.class);
        pickDate(check, R.id.dateckS, 2026, 12, 5);
        pickDate(check, R.id.dateckE, 2026, 12, 9);
        click(check, R.id.search);
        waitUntil(() -> "2026-12-07 | 07:48 准时到校; 2026-12-09 | 08:10 迟到".equals(rows(check, R.id.checkInfoLayout)));
        pickDate(check, R.id.dateckS, 2026, 11, 7);
        click(check, R.id.search);
        toast("查询起止日期不能超过31天");
        pickDate(check, R.id.dateckS, 2026, 11, 8);
        click(check, R.id.search);
        waitUntil(() -> rows(check, R.id.checkInfoLayout).startsWith("2026-11-20 | 07:58 准时到校; 2026-12-07"));
    }

    @Test
    public void timetableOfAChosenWeekday() {
        Activity menu = tab(home("13800000001"), "main");
        click(menu, R.id.fun_kcb);
        CourseInfoActivity course = next(menu, CourseInfoActivity.class);
        waitUntil(() -> "一年级（1）班".equals(text(course, R.id.banjiName)));
        weekday(course, R.id.wd1);
        assertEquals("第一节 | 08:00-08:40 | 语文 | 王老师; 第二节 | 08:50-09:30 | 数学 | 赵老师; 第三节 | 09:50-10:30 | 无",
                rows(course, R.id.courseInfoLayout));
        ((ViewGroup) course.findViewById(R.id.courseInfoLayout)).getChildAt(2).performClick();
        toast("未安排课程！");
        weekday(course, R.id.wd2);
        assertEquals("第一节 | 08:00-08:40 | 数学 | 赵老师; 第二节 | 08:50-09:30 | 语文 | 王老师; 第三节 | 09:50-10:30 | 英语",
                rows(course, R.id.courseInfoLayout));
        ((ViewGroup) course.findViewById(R.id.courseInfoLayout)).getChildAt(2).performClick();
        toast("该课程没有安排任课老师！");
    }

    private static void weekday(Activity course, int wd) {
        click(course, R.id.weekdayck);
        popup().findViewById(wd).performClick();
    }

    @Test
    public void examResultsOfAChosenCourse() {
        Activity menu = tab(home("13800000001"), "main");
        click(menu, R.id.fun_ks);
        ExamInfoActivity exam = next(menu, ExamInfoActivity.class);
        waitUntil(() -> "期中考试 | 2026-11-10 | 成绩： | 92 | 满分： | 100 | 优".equals(rows(exam, R.id.examInfoLayout)));
        assertEquals("一年级（1）班", text(exam, R.id.banjiName));
        click(exam, R.id.course_name);
        ViewGroup menuItems = (ViewGroup) popup().findViewById(R.id.popdialog);
        menuItems.getChildAt(1).performClick();
        waitUntil(() -> "单元测验 | 2026-12-01 | 成绩： | 61 | 满分： | 100 | 优; 期中考试 | 2026-11-11 | 成绩： | 88 | 满分： | 100 | 优".equals(rows(exam, R.id.examInfoLayout)));
    }

    @Test
    public void anExpiredSignInIsRefusedUntilSignedInAgain() {
        Activity menu = tab(home("13870000001"), "main");
        SchoolServer.ensureStarted().store().signOutAll(false, "7101");
        click(menu, R.id.iv_sign_today);
        LoginTimesActivity times = next(menu, LoginTimesActivity.class);
        toast("登陆过期，请重新登陆");
        assertEquals(View.VISIBLE, times.findViewById(R.id.waitingFailText).getVisibility());
        click(menu, R.id.fun_kq);
        CheckInfoActivity check = next(menu, CheckInfoActivity.class);
        waitUntil(() -> check.findViewById(R.id.waitingFailText).getVisibility() == View.VISIBLE);
        assertEquals("点击屏幕　重新加载", text(check, R.id.waitingFailText));

        home("13870000001");
        click(times, R.id.waitingFailText);
        waitUntil(() -> rows(times, R.id.chooseLayout).startsWith("2026-12-11 | 2"));
    }

    @Test
    public void backTwiceLeavesTheHome() {
        MaipuMainActivity home = home("13800000001");
        tab(home, "main").onBackPressed();
        toast("再按一次退出家校通");
        assertTrue(!home.isFinishing());
        tab(home, "main").onBackPressed();
        assertTrue(home.isFinishing());
    }
}
