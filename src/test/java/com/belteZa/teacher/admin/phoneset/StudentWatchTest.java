package com.belteZa.teacher.admin.phoneset;

import static com.belteZa.Ui.*;
import static com.belteZa.teacher.admin.managecenter.ManageCenterTest.record;
import static com.belteZa.teacher.admin.managecenter.ManageCenterTest.returnTo;
import static com.belteZa.teacher.admin.managecenter.ManageCenterTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.teacher.TchAdminMainActivity;
import com.belteZa.teacher.widget.TchContactSelectTextView;
import com.belteZa.widget.time.WheelView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

@RunWith(AppTestRunner.class)
public class StudentWatchTest {
    private static TchAdminStuManageTabActivity watchesTab() {
        return (TchAdminStuManageTabActivity) tab(next(login(1, "13900000002", "123456"), TchAdminMainActivity.class), "phoneset");
    }

    @Test
    public void watchSettingsAreSwitchedSyncedAddedAndEdited() throws Exception {
        TchAdminStuManageTabActivity manage = watchesTab();
        TchPhoneSetActivity sets = (TchPhoneSetActivity) tab(manage, "phoneset");
        waitUntil(() -> row(sets, "二年级（1）班") != null);
        assertEquals("可同步", text(sets, R.id.tip));
        row(sets, "二年级（1）班").findViewById(R.id.openSwitch).performClick();
        waitUntil(() -> record("phonesets", "id", "13201").optInt("enabled") == 0);
        click(sets, R.id.sync);
        popup().findViewById(R.id.submit).performClick();
        toast("同步开始成功");
        assertEquals("同步中", text(sets, R.id.tip));
        assertTrue(server().contains("\"phoneSetSync\":{\"issync\":true}"));

        click(sets, R.id.add);
        TchPhoneSetSetActivity add = next(sets, TchPhoneSetSetActivity.class);
        assertEquals("全校", ((TchContactSelectTextView) add.findViewById(R.id.banjiS)).getText());
        click(add, R.id.studyForbiddenKeySwitch);
        click(add, R.id.autoTurnOnSwitch1);
        click(add, R.id.schoolTimeRangeLL2);
        View lessons = popup();
        ((TextView) lessons.findViewById(R.id.schoolTimeRangeTxt1)).setText("08:00-08:45");
        lessons.findViewById(R.id.weekDayTxt3).performClick();
        lessons.findViewById(R.id.submit).performClick();
        click(add, R.id.schoolHomeTimeRangeLL1);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.fromhour)).setCurrentItem(12);
        ((WheelView) picker.findViewById(R.id.tohour)).setCurrentItem(13);
        ((WheelView) picker.findViewById(R.id.tomin)).setCurrentItem(30);
        picker.findViewById(R.id.submit).performClick();
        assertEquals("12:00-13:30", text(add, R.id.schoolHomeTimeRangeTxt1));
        click(add, R.id.submit);
        toast("保存成功");
        returnTo(manage, add);
        waitUntil(() -> row(sets, "全校") != null);
        assertEquals("可同步", text(sets, R.id.tip));
        JSONObject school = record("phonesets", "totype", "2");
        String[] saved = school.getString("schooltimerange").split(",");
        assertEquals("00:00-00:00 08:00-08:45 08:00-08:45", saved[0] + " " + saved[8] + " " + saved[16]);
        assertTrue(school.getString("schoolhometimerange").startsWith("12:00-13:30,00:00-00:00,"));
        assertEquals(1, school.getInt("studyforbiddenkey"));
        assertEquals("1,0,00:00|0,0,00:00|0,1,00:00|0,1,00:00", school.getString("autotrunoffon"));

        row(sets, "全校").findViewById(R.id.modify).performClick();
        TchPhoneSetSetActivity edit = next(sets, TchPhoneSetSetActivity.class);
        assertEquals("全校", text(edit, R.id.banjiT));
        click(edit, R.id.schoolTimeRangeLL3);
        assertEquals("08:00-08:45", ((TextView) popup().findViewById(R.id.schoolTimeRangeTxt1)).getText().toString());
        popup().findViewById(R.id.cancel).performClick();
        click(edit, R.id.studyForbiddenKeySwitch);
        click(edit, R.id.submit);
        waitUntil(edit::isFinishing);
        assertEquals(0, record("phonesets", "totype", "2").getInt("studyforbiddenkey"));
    }

    @Test
    public void aStudentsWatchPositionIsShownOnTheMap() throws Exception {
        TchPosBanjisActivity banjis = (TchPosBanjisActivity) tab(watchesTab(), "position");
        waitUntil(() -> row(banjis, "一年级（1）班") != null);
        row(banjis, "一年级（1）班").performClick();
        TchPosBanjiStudentsActivity students = next(banjis, TchPosBanjiStudentsActivity.class);
        int inClass = 0;
        org.json.JSONArray all = new org.json.JSONObject(server()).getJSONArray("students");
        for (int i = 0; i < all.length(); i++) inClass += "11".equals(all.getJSONObject(i).getString("banjiId")) ? 1 : 0;
        int count = inClass;
        waitUntil(() -> ("班级学生" + count + "人").equals(text(students, R.id.count)));
        View noWatch = row(students, "陈晨爸爸");
        assertEquals("未绑设备", ((TextView) noWatch.findViewById(R.id.status)).getText().toString());
        noWatch.performClick();
        toast("该学生还未绑定设备");
        View zhang = row(students, "张明爸爸");
        assertEquals("13800000001 已绑设备", ((TextView) zhang.findViewById(R.id.phone)).getText() + " "
                + ((TextView) zhang.findViewById(R.id.status)).getText());
        zhang.performClick();
        TchPositionMapActivity map = next(students, TchPositionMapActivity.class);
        AMap aMap = ((MapView) map.findViewById(R.id.map)).getMap();
        waitUntil(() -> aMap.getInfoWindowMarker() != null);
        new android.app.Instrumentation().callActivityOnPause(map); // stops its position poll
        Marker marker = aMap.getMarkers().get(0);
        assertEquals(30.2741, marker.getPosition().latitude, 1e-6);
        assertEquals(120.1551, marker.getPosition().longitude, 1e-6);
        assertNotNull(marker.getIcon());
        String shown = ((TextView) aMap.getInfoWindowView().findViewById(R.id.snippet)).getText().toString();
        assertTrue(shown, shown.contains("张明") && shown.contains("浙江省杭州市西湖区学院路") && shown.contains("GPS定位"));
    }
}
