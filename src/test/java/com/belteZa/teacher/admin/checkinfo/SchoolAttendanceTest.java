package com.belteZa.teacher.admin.checkinfo;

import static com.belteZa.Ui.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.stub.server.SchoolServer;
import com.belteZa.teacher.TchAdminMainActivity;
import com.belteZa.widget.time.WheelView;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class SchoolAttendanceTest {
    /** The school's windows for these tests: Sunday an evening one (19:00-20:00), Monday to Friday the seeded ones. */
    public static final String WINDOWS = "0-0,0-0,1140-1200," + "420-480,990-1050,0-0,".repeat(5) + "0-0,0-0,0-0##1,1,1,";

    /** The last such weekday before today (the seed has check-ins on each of the seven days before today). */
    public static LocalDate last(DayOfWeek day) {
        return LocalDate.now().minusDays(1).with(TemporalAdjusters.previousOrSame(day));
    }

    /** Chooses the day in the date picker that the screen's dateck opens. */
    public static void pickDate(Activity a, LocalDate day) {
        click(a, R.id.dateck);
        Dialog d = ShadowDialog.getLatestDialog();
        List<WheelView> w = new ArrayList<>();
        wheels(d.getWindow().getDecorView(), w);
        w.get(0).setCurrentItem(day.getYear() - 1900);
        w.get(1).setCurrentItem(day.getMonthValue() - 1);
        w.get(2).setCurrentItem(day.getDayOfMonth() - 1);
        d.findViewById(R.id.submit).performClick();
    }

    private static void wheels(View v, List<WheelView> into) {
        if (v instanceof WheelView) into.add((WheelView) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) wheels(((ViewGroup) v).getChildAt(i), into);
    }

    /** Every text of the views under v, joined by spaces (the names and times a window lists). */
    public static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    public static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** The summary row of a class ("全校" the first), or null. */
    private static View row(Activity list, String name) {
        ViewGroup rows = list.findViewById(R.id.checkInfoLayout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString())) return rows.getChildAt(i);
        }
        return null;
    }

    private static String count(Activity list, String name) {
        return row(list, name) == null ? null : ((TextView) row(list, name).findViewById(R.id.studentCount)).getText().toString();
    }

    @Test
    public void classesCheckedInOnADayAndWhoCheckedInInEachWindowOfThatWeekday() throws Exception {
        String seeded = new JSONObject(server()).getJSONObject("wifiAttence").toString();
        try {
            SchoolServer.ensureStarted().store().set("wifiAttence", "{\"timeRange\":\"" + WINDOWS + "\"}");
            LocalDate monday = last(DayOfWeek.MONDAY);
            Activity list = tab(next(login(1, "13900000002", "123456"), TchAdminMainActivity.class), "check");
            pickDate(list, monday);
            assertEquals(monday.toString(), ((com.belteZa.teacher.widget.TchSelectDateView) list.findViewById(R.id.dateck)).getText());
            waitUntil(() -> "1人".equals(count(list, "二年级（2）班")));
            ViewGroup rows = list.findViewById(R.id.checkInfoLayout);
            int sum = 0;
            for (int i = 1; i < rows.getChildCount(); i++) {
                sum += Integer.parseInt(((TextView) rows.getChildAt(i).findViewById(R.id.studentCount)).getText().toString().replace("人", ""));
            }
            assertEquals(sum + "人", count(list, "全校"));

            row(list, "二年级（2）班").performClick();
            TchSchoolCheckInfoDetailActivity detail = next(list, TchSchoolCheckInfoDetailActivity.class);
            assertEquals("二年级（2）班", text(detail, R.id.banjiTxt));
            waitUntil(() -> "正常：1".equals(text(detail, R.id.amNormalCount)));
            assertEquals("异常：1", text(detail, R.id.amWarnCount));
            assertEquals("7:00-8:00", text(detail, R.id.tv_amtime));
            assertEquals("吴小雨 (07:40) 郑小川 ", texts(detail.findViewById(R.id.ll_aminfo)));
            assertEquals(View.VISIBLE, visibility(detail, R.id.ll_pm));
            assertEquals(View.GONE, visibility(detail, R.id.ll_night));
            click(detail, R.id.pminfo);
            waitUntil(() -> "异常：2".equals(text(detail, R.id.pmWarnCount)));
            assertEquals("正常：0", text(detail, R.id.pmNormalCount));

            // Sunday has only its evening window
            pickDate(detail, last(DayOfWeek.SUNDAY));
            click(detail, R.id.search);
            waitUntil(() -> visibility(detail, R.id.ll_night) == View.VISIBLE);
            assertEquals(View.GONE, visibility(detail, R.id.ll_am));
            assertEquals(View.GONE, visibility(detail, R.id.ll_pm));
            assertEquals("19:00-20:00", text(detail, R.id.tv_nighttime));
            click(detail, R.id.nightInfo);
            waitUntil(() -> "正常：1".equals(text(detail, R.id.nightNormalCount)));
            assertEquals("吴小雨 (19:30) 郑小川 ", texts(detail.findViewById(R.id.ll_nightInfo)));

            pickDate(detail, LocalDate.now().plusDays(1));
            click(detail, R.id.search);
            toast("请选择今天以前的时间数据！");
        } finally {
            SchoolServer.ensureStarted().store().set("wifiAttence", seeded);
        }
    }
}
