package com.belteZa.main.morefunction;

import static com.belteZa.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.widget.time.WheelView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(AppTestRunner.class)
public class MoreFunctionTest {
    /** Signs the parent in and opens the "more" tile of the home menu. */
    public static <T extends Activity> T more(String parent, Class<T> screen) {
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

    static JSONObject settings(String watch) {
        try {
            org.json.JSONArray all = new JSONObject(server()).getJSONArray("settings");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("terminalId").equals(watch)) return all.getJSONObject(i);
            }
            throw new AssertionError("no settings of watch " + watch);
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
        MoreFunctionActivity off = more("13800009105", MoreFunctionActivity.class);
        click(off, R.id.fun_jz1jt);
        popup().findViewById(R.id.submit).performClick();
        toast("设备未开机或未开通GPRS功能");
        MoreFunctionActivity more = more("13810100001", MoreFunctionActivity.class);
        int[] tiles = {R.id.fun_jz1jt, R.id.fun_fhcc, R.id.fun_ycgj};
        for (int i = 0; i < tiles.length; i++) {
            click(more, tiles[i]);
            popup().findViewById(R.id.submit).performClick();
            int sent = i + 1;
            waitUntil(() -> settings("10401").has("commands") && settings("10401").optJSONArray("commands").length() == sent);
        }
        toast("指令已发出");
        assertTrue(settings("10401").getJSONArray("commands").toString().matches(
                ".*callback1.*reset.*poweroff.*"));
        Activity menu = tab(next(login(0, "13810100001", "123456"), MaipuMainActivity.class), "main");
        click(menu, R.id.fun_position);
        click(next(menu, com.belteZa.position.PositionMapActivity.class), R.id.refreshMap);
        toast("设备未开机或未开通GPRS功能");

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
        ClockSettingActivity unset = open(more("13800009101", MoreFunctionActivity.class), R.id.fun_clock,
                ClockSettingActivity.class, R.id.showlayout);
        assertEquals(View.VISIBLE, unset.findViewById(R.id.clockLL3).getVisibility());
    }

    @Test
    public void timedPowerOffAndOnIsSavedAndShownAgain() {
        MoreFunctionY2Activity more = more("13810100003", MoreFunctionY2Activity.class);
        PowerOffY2Activity p = open(more, R.id.fun_dcgj, PowerOffY2Activity.class, R.id.showlayout);
        assertEquals("远程定时开关机", text(p, R.id.headtitle));
        assertEquals("00:00-07:00", text(p, R.id.clockTime1));
        click(p, R.id.clockTime1);
        pick(R.id.fromhour, 21, R.id.frommin, 30, R.id.tohour, 6, R.id.tomin, 15);
        assertEquals("21:30-06:15", text(p, R.id.clockTime1));
        click(p, R.id.clockOC1);
        click(p, R.id.submit);
        toast(p.getString(R.string.set_success_Y2));
        assertEquals("1,21:30", settings("10403").optString("powerOffTime"));
        assertEquals("1,06:15", settings("10403").optString("startUpTime"));

        PowerOffY2Activity again = open(more, R.id.fun_dcgj, PowerOffY2Activity.class, R.id.showlayout);
        assertEquals("21:30-06:15", text(again, R.id.clockTime1));
        assertEquals(1, again.findViewById(R.id.clockOC1).getTag());
    }

    @Test
    public void sosSwitchIsSavedAndShownAgain() {
        MoreFunctionY2Activity more = more("13810100003", MoreFunctionY2Activity.class);
        SosSettingY2Activity s = open(more, R.id.fun_sos, SosSettingY2Activity.class, R.id.showlayout);
        assertEquals(1, s.findViewById(R.id.sosSetting).getTag());
        click(s, R.id.sosSetting);
        click(s, R.id.submit);
        toast(s.getString(R.string.set_success_Y2));
        assertEquals("0", settings("10403").optString("sosSetting"));
        SosSettingY2Activity again = open(more, R.id.fun_sos, SosSettingY2Activity.class, R.id.showlayout);
        assertEquals(0, again.findViewById(R.id.sosSetting).getTag());
    }

    @Test
    public void startUpAndNetworkCountsAreListedByDay() {
        MoreFunctionY1Activity y1 = more("13810100002", MoreFunctionY1Activity.class);
        ReportsTimesActivity r = open(y1, R.id.fun_sbcs, ReportsTimesActivity.class, R.id.showLayout);
        ViewGroup rows = r.findViewById(R.id.chooseLayout);
        assertEquals(2, rows.getChildCount());
        assertEquals("2026-12-11 3 7", row(rows.getChildAt(0)));
        assertEquals("2026-12-09 1 4", row(rows.getChildAt(1)));

        MoreFunctionY2Activity y2 = more("13810100003", MoreFunctionY2Activity.class);
        ReportsTimesActivity none = open(y2, R.id.fun_sbcs, ReportsTimesActivity.class, R.id.showLayout);
        assertEquals(none.getString(R.string.hint_empty),
                ((TextView) ((ViewGroup) none.findViewById(R.id.chooseLayout)).getChildAt(0)).getText().toString());
    }

    @Test
    public void familyNumbersAreAddedEditedDeletedAndSaved() throws Exception {
        MoreFunctionActivity more = more("13810100001", MoreFunctionActivity.class);
        click(more, R.id.fun_qqhm);
        PhonebookActivity b = next(more, PhonebookActivity.class);
        ListView list = b.findViewById(R.id.phonebook_list);
        waitUntil(() -> list.getCount() == 1);
        assertEquals("妈妈 13810100001", entry(list, 0));
        click(b, R.id.phonebook_add);
        type(b, R.id.phonebook_edit_name, "爷爷");
        type(b, R.id.phonebook_edit_phone, "13910100009");
        click(b, R.id.phonebook_edit_icon_ll);
        popup().findViewById(R.id.headpic3).performClick();
        click(b, R.id.phonebook_edit_submit);
        assertEquals("爷爷 13910100009", entry(list, 1));
        list.performItemClick(null, 1, 1);
        type(b, R.id.phonebook_edit_phone, "13910100011");
        click(b, R.id.phonebook_edit_submit);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        popup().findViewById(R.id.submit).performClick();
        click(b, R.id.phonebook_save);
        toast(b.getString(R.string.toast_sync_success2));
        assertEquals("[{\"name\":\"爷爷\",\"phone\":\"13910100011\",\"iconType\":1,\"icon\":\"3\"}]",
                settings("10401").getJSONArray("telBook").toString());

        click(more, R.id.fun_qqhm);
        PhonebookActivity again = next(more, PhonebookActivity.class);
        ListView shown = again.findViewById(R.id.phonebook_list);
        waitUntil(() -> shown.getCount() == 1);
        assertEquals("爷爷 13910100011", entry(shown, 0));
    }

    @Test
    public void phoneBookRefusesEmptyFieldsAndMoreThanFifty() {
        MoreFunctionActivity more = more("13810100004", MoreFunctionActivity.class);
        click(more, R.id.fun_qqhm);
        PhonebookActivity b = next(more, PhonebookActivity.class);
        ListView list = b.findViewById(R.id.phonebook_list);
        waitUntil(() -> list.getCount() == 50);
        click(b, R.id.phonebook_add);
        toast("亲情号码最多添加50个");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 49, 49);
        popup().findViewById(R.id.submit).performClick();
        click(b, R.id.phonebook_add);
        type(b, R.id.phonebook_edit_phone, "13910109999");
        click(b, R.id.phonebook_edit_submit);
        toast("请输入名称");
        type(b, R.id.phonebook_edit_name, "舅舅");
        type(b, R.id.phonebook_edit_phone, " ");
        click(b, R.id.phonebook_edit_submit);
        toast("请输入号码");
        assertEquals(49, list.getCount());
    }

    private static String entry(ListView list, int i) {
        return row(list.getAdapter().getView(i, null, list));
    }

    /** The texts of a list row: report counts (txt1-3) or a family number (name, phone). */
    private static String row(View v) {
        StringBuilder sb = new StringBuilder();
        for (int id : new int[] {R.id.txt1, R.id.txt2, R.id.txt3, R.id.name, R.id.phone}) {
            if (v.findViewById(id) != null) sb.append(sb.length() > 0 ? " " : "").append(((TextView) v.findViewById(id)).getText());
        }
        return sb.toString();
    }
}
