package com.belteZa.position;

import static com.belteZa.Ui.*;
import static com.belteZa.position.PositionMapTest.menu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.main.morefunction.MoreFunctionY1Activity;
import com.belteZa.main.morefunction.MoreFunctionY2Activity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PositionSettingTest {
    /** The mode the screen shows chosen: in_time_position or continuous_position (background "ok"). */
    private static int chosen(Activity s) {
        waitUntil(() -> s.findViewById(R.id.showlayout).getVisibility() == View.VISIBLE);
        return shadowOf(s.findViewById(R.id.in_time_position).getBackground()).getCreatedFromResId() == R.drawable.ok
                ? R.id.in_time_position : R.id.continuous_position;
    }

    private static JSONObject settings(String terminalId) throws Exception {
        JSONArray a = new JSONObject(server()).getJSONArray("settings");
        for (int i = 0; ; i++) if (a.getJSONObject(i).getString("terminalId").equals(terminalId)) return a.getJSONObject(i);
    }

    private static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
        click(from, id);
        return next(from, screen);
    }

    @Test
    public void savedPositionModeShowsWhenTheScreenOpensAgain() throws Exception {
        Activity more = open(menu("13800009102"), R.id.fun_more, MoreFunctionY1Activity.class);
        PositionSettingY1Activity y1 = open(more, R.id.fun_dwsz, PositionSettingY1Activity.class);
        assertEquals(R.id.in_time_position, chosen(y1));
        click(y1, R.id.continuous_position);
        click(y1, R.id.bt_open_position);
        toast("设置成功");
        assertEquals("1", settings("9402").getString("positionOpen"));
        assertEquals(R.id.continuous_position, chosen(open(more, R.id.fun_dwsz, PositionSettingY1Activity.class)));

        // Y2: in-time is "1", continuous "0"; continuous mode leaves the map without manual refresh.
        Activity menu = menu("13800009103");
        more = open(menu, R.id.fun_more, MoreFunctionY2Activity.class);
        PositionSettingY2Activity y2 = open(more, R.id.fun_dwsz, PositionSettingY2Activity.class);
        assertEquals(R.id.in_time_position, chosen(y2));
        click(y2, R.id.continuous_position);
        click(y2, R.id.bt_open_position);
        toast("设置成功，手表联网后生效");
        assertEquals("0", settings("9403").getString("positionMode"));
        assertEquals(R.id.continuous_position, chosen(open(more, R.id.fun_dwsz, PositionSettingY2Activity.class)));

        PositionMapY2Activity map = open(menu, R.id.fun_position, PositionMapY2Activity.class);
        waitUntil(() -> {
            ShadowToast.reset();
            click(map, R.id.refreshMap);
            return "当前定位模式不支持手动刷新".equals(ShadowToast.getTextOfLatestToast());
        });
    }
}
