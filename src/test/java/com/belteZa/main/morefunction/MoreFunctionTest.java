package com.belteZa.main.morefunction;

import static com.belteZa.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.widget.time.WheelView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(AppTestRunner.class)
public class MoreFunctionTest {
    /** Signs the parent in and opens the "more" tile of the home menu. */
    static <T extends Activity> T more(String parent, Class<T> screen) {
        Activity menu = tab(next(login(0, parent, "123456"), MaipuMainActivity.class), "main");
        click(menu, R.id.fun_more);
        return next(menu, screen);
    }

    static <T extends Activity> T open(Activity more, int tile, Class<T> screen, int shown) {
        click(more, tile);
        T a = next(more, screen);
        waitUntil(() -> a.findViewById(shown).getVisibility() == View.VISIBLE);
        return a;
    }

    /** The content of the pop-up window shown last (TDAlertDialog, ClockSettingSetDialog, icon menu). */
    static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static JSONObject settings(String watch) {
        try {
            return new JSONObject(server()).getJSONObject("settings").getJSONObject(watch);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sets wheels (id, item pairs) of the dialog shown last and presses its submit. */
    static void pick(int... wheelItem) {
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        for (int i = 0; i < wheelItem.length; i += 2) {
            ((WheelView) d.findViewById(wheelItem[i])).setCurrentItem(wheelItem[i + 1]);
        }
        d.findViewById(R.id.submit).performClick();
    }

    @Test
    public void remoteCommandsAreKeptForTheWatchUntilItIsOff() throws Exception {
        MoreFunctionActivity more = more("13810100001", MoreFunctionActivity.class);
        int[] tiles = {R.id.fun_jz1jt, R.id.fun_fhcc, R.id.fun_ycgj};
        for (int i = 0; i < tiles.length; i++) {
            click(more, tiles[i]);
            popup().findViewById(R.id.submit).performClick();
            int sent = i + 1;
            waitUntil(() -> settings("10401").toString().split("\"act\"").length == sent + 1);
        }
        toast("指令已发出");
        assertTrue(settings("10401").getJSONArray("commands").toString().matches(
                ".*callback1.*reset.*poweroff.*"));

        MoreFunctionY1Activity y1 = more("13810100002", MoreFunctionY1Activity.class);
        click(y1, R.id.fun_ycgj);
        popup().findViewById(R.id.submit).performClick();
        toast("指令已发出");
        click(y1, R.id.fun_ycgj);
        popup().findViewById(R.id.submit).performClick();
        toast("设备未开机或未开通GPRS功能");
        assertEquals(1, settings("10402").getJSONArray("commands").length());
    }

    @Test
    public void alarmsAreEditedSavedAndShownAgain() {
        MoreFunctionActivity more = more("13810100001", MoreFunctionActivity.class);
        ClockSettingActivity c = open(more, R.id.fun_clock, ClockSettingActivity.class, R.id.showlayout);
        assertEquals("12:00", text(c, R.id.clockTime2));
        assertEquals("周日 周六", text(c, R.id.weekDayTxt2));
        click(c, R.id.weekDayTxt2);
        View d = popup();
        d.findViewById(R.id.weekDayTxt6).performClick();
        d.findViewById(R.id.weekDayTxt7).performClick();
        d.findViewById(R.id.submit).performClick();
        toast(c.getString(R.string.toast_need_choose_weekday));
        d.findViewById(R.id.weekDayTxt1).performClick();
        d.findViewById(R.id.weekDayTxt3).performClick();
        d.findViewById(R.id.clockTimeTxt).performClick();
        pick(R.id.hour, 6, R.id.min, 45);
        d.findViewById(R.id.ringTxt).performClick();
        ListView rings = ShadowDialog.getLatestDialog().findViewById(R.id.listbox_listview);
        View ring3 = rings.getAdapter().getView(2, null, rings);
        ShadowMediaPlayer.setMediaInfoProvider(ring -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        ring3.findViewById(R.id.listen).performClick();
        assertNotNull(ring3.findViewById(R.id.listen).getBackground()); // the preview plays
        rings.performItemClick(ring3, 2, 2);
        d.findViewById(R.id.submit).performClick();
        assertEquals("06:45", text(c, R.id.clockTime2));
        assertEquals("周一 周三", text(c, R.id.weekDayTxt2));
        click(c, R.id.clockOC2);
        click(c, R.id.submit);
        toast(c.getString(R.string.toast_sync_success2));
        assertTrue(settings("10401").optString("clockSetting").startsWith("0,1,07:00,159,0$%$%$%1,1,06:45,133,2$%$%$%"));

        ClockSettingActivity again = open(more, R.id.fun_clock, ClockSettingActivity.class, R.id.showlayout);
        assertEquals("06:45", text(again, R.id.clockTime2));
        assertEquals("周一 周三", text(again, R.id.weekDayTxt2));
    }
}
