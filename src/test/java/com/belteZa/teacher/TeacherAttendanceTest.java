package com.belteZa.teacher;

import static com.belteZa.Ui.*;
import static com.belteZa.teacher.admin.checkinfo.SchoolAttendanceTest.WINDOWS;
import static com.belteZa.teacher.admin.checkinfo.SchoolAttendanceTest.last;
import static com.belteZa.teacher.admin.checkinfo.SchoolAttendanceTest.pickDate;
import static com.belteZa.teacher.admin.checkinfo.SchoolAttendanceTest.texts;
import static com.belteZa.teacher.admin.checkinfo.SchoolAttendanceTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.stub.server.SchoolServer;
import java.time.DayOfWeek;
import java.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class TeacherAttendanceTest {
    @Test
    public void teacherSeesWhoOfTheClassCheckedInInEachWindowOfADayButNotOfAFutureDay() throws Exception {
        String seeded = new JSONObject(server()).getJSONObject("wifiAttence").toString();
        try {
            SchoolServer.ensureStarted().store().set("wifiAttence", "{\"timeRange\":\"" + WINDOWS + "\"}");
            Activity check = tab(next(login(1, "13900000001", "123456"), TchMainActivity.class), "check");
            // today's windows are loaded (and today's morning asked for, on a weekday) before the teacher searches
            waitUntil(() -> "7:00-8:00".equals(text(check, R.id.tv_amtime))
                    && (visibility(check, R.id.ll_am) == View.GONE || text(check, R.id.amNormalCount).startsWith("正常")));
            JSONArray students = new JSONObject(server()).getJSONArray("students");
            int inClass = 0;
            for (int i = 0; i < students.length(); i++) if ("11".equals(students.getJSONObject(i).getString("banjiId"))) inClass++;

            pickDate(check, last(DayOfWeek.FRIDAY));
            click(check, R.id.search);
            waitUntil(() -> "正常：1".equals(text(check, R.id.amNormalCount)));
            assertEquals("异常：" + (inClass - 1), text(check, R.id.amWarnCount));
            assertTrue(texts(check.findViewById(R.id.ll_aminfo)).startsWith("冯小山 (07:45) "));
            assertEquals(View.VISIBLE, visibility(check, R.id.ll_pm));
            assertEquals("16:30-17:30", text(check, R.id.tv_pmtime));
            click(check, R.id.pminfo);
            waitUntil(() -> "正常：1".equals(text(check, R.id.pmNormalCount)));
            assertTrue(texts(check.findViewById(R.id.ll_pminfo)).startsWith("冯小山 (16:45) "));
            assertEquals(View.GONE, visibility(check, R.id.ll_night));

            pickDate(check, last(DayOfWeek.SUNDAY));
            click(check, R.id.search);
            waitUntil(() -> visibility(check, R.id.ll_night) == View.VISIBLE);
            assertEquals(View.GONE, visibility(check, R.id.ll_am));
            assertEquals(View.GONE, visibility(check, R.id.ll_pm));
            assertEquals("19:00-20:00", text(check, R.id.tv_nighttime));

            pickDate(check, LocalDate.now().plusDays(1));
            click(check, R.id.search);
            toast("请选择今天以前的时间数据！");
        } finally {
            SchoolServer.ensureStarted().store().set("wifiAttence", seeded);
        }
    }
}
