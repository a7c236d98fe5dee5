package com.belteZa.main.personalCenter;

import static com.belteZa.Ui.*;
import static com.belteZa.main.HomeTest.home;
import static com.belteZa.main.HomeTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.main.MenuActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(AppTestRunner.class)
public class PersonalCenterTest {
    /** Answers the screen's last request for a result (the phone's gallery or crop screen). */
    private static void answer(Activity a, String action, Intent data) {
        IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(action, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void childsHeadPictureIsTakenFromTheGalleryAndShowsOnTheHome() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MaipuMainActivity home = home("13870000001");
        Activity my = tab(home, "my");
        click(my, R.id.glhz);
        HeadSetAndTerminalBindActivity set = next(my, HeadSetAndTerminalBindActivity.class);
        click(set, R.id.headpic3);
        popup().findViewById(R.id.submit).performClick();
        toast("头像设置成功");
        assertEquals("3", record("students", "7301").getString("headPic"));
        click(set, R.id.upload);
        popup().findViewById(R.id.local).performClick();
        File picked = new File(set.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        answer(set, Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(picked)));
        answer(set, "com.android.camera.action.CROP", new Intent().putExtra("data", Bitmap.createBitmap(70, 70, Bitmap.Config.ARGB_8888)));
        Matcher kept = Pattern.compile("\"customHeadPic\":\"(hp7301_\\d+\\.jpg)\"").matcher("");
        waitUntil(() -> kept.reset(server()).find());
        assertTrue(server().contains("\"" + kept.group(1) + "\":\""));
        waitUntil(() -> ((ImageView) set.findViewById(R.id.headpic)).getDrawable() instanceof BitmapDrawable);
        assertEquals(MenuActivity.RESULT_CODE_VERIFY_LOGIN, shadowOf(set).getResultCode());
        new File(Environment.getExternalStorageDirectory(), "belteZa/shp/" + kept.group(1)).delete();
        shadowOf(my).callOnActivityResult(1, shadowOf(set).getResultCode(), null);
        Activity menu = tab(next(home, MaipuMainActivity.class), "main");
        waitUntil(() -> new File(Environment.getExternalStorageDirectory(), "belteZa/shp/" + kept.group(1)).exists());
        waitUntil(() -> ((ImageView) menu.findViewById(R.id.headpic)).getDrawable() instanceof BitmapDrawable
                && shadowOf(((ImageView) menu.findViewById(R.id.headpic)).getDrawable()).getCreatedFromResId() <= 0);
    }

    /** Taps a button of the row of the device list, then the confirming dialog's 确定. */
    private static void confirm(Activity set, int row, int button) {
        ((ViewGroup) set.findViewById(R.id.btLayout)).getChildAt(row).findViewById(button).performClick();
        popup().findViewById(R.id.submit).performClick();
    }

    @Test
    public void watchesAreBoundAndUnbound() throws Exception {
        Activity my = tab(home("13870000002"), "my");
        click(my, R.id.glhz);
        HeadSetAndTerminalBindActivity set = next(my, HeadSetAndTerminalBindActivity.class);
        waitUntil(() -> "吴小鹏 | 未绑定设备 | 绑定设备".equals(rows(set, R.id.btLayout)));
        click(set, R.id.tsave);
        toast("请输入设备号");
        type(set, R.id.terminalLoginPasswd, "860000000009999");
        click(set, R.id.tsave);
        toast("系统未查询到该设备账号");
        type(set, R.id.terminalLoginPasswd, "860000000007402");
        click(set, R.id.tsave);
        toast("设备添加成功");
        waitUntil(() -> "吴小鹏 | 未绑定设备 | 绑定设备; 宝贝 | 860000000007402 | 解绑".equals(rows(set, R.id.btLayout)));

        ((ViewGroup) set.findViewById(R.id.btLayout)).getChildAt(0).findViewById(R.id.bind).performClick();
        ((TextView) popup().findViewById(R.id.imei)).setText("860000000007405");
        popup().findViewById(R.id.submit).performClick();
        toast("更换设备成功！");
        waitUntil(() -> "宝贝 | 860000000007402 | 解绑; 吴小鹏 | 860000000007405 | 解除".equals(rows(set, R.id.btLayout)));
        assertEquals("7405", record("students", "7302").getString("terminalId"));

        confirm(set, 1, R.id.relieve);
        toast("孩子手机设备关系解除成功");
        waitUntil(() -> "吴小鹏 | 未绑定设备 | 绑定设备; 宝贝 | 860000000007402 | 解绑; 宝贝 | 860000000007405 | 解绑".equals(rows(set, R.id.btLayout)));
        confirm(set, 1, R.id.unbind);
        toast("设备删除成功");
        waitUntil(() -> "吴小鹏 | 未绑定设备 | 绑定设备; 宝贝 | 860000000007405 | 解绑".equals(rows(set, R.id.btLayout)));
        assertEquals("", record("students", "7302").getString("terminalId"));
        JSONArray watches = record("parents", "7102").getJSONArray("pts");
        assertEquals(1, watches.length());
        assertEquals("7405", watches.getJSONObject(0).getString("terminalId"));
        assertEquals(MenuActivity.RESULT_CODE_VERIFY_LOGIN, shadowOf(set).getResultCode());
    }

    @Test
    public void satelliteSearchStartsAndStops() throws Exception {
        Activity menu = tab(home("13870000001"), "main");
        click(menu, R.id.fun_more);
        Activity more = next(menu, com.belteZa.main.morefunction.MoreFunctionActivity.class);
        click(more, R.id.fun_wxzt);
        BeiDouStatusActivity sat = next(more, BeiDouStatusActivity.class);
        assertEquals("请点击开始按钮进行搜星", text(sat, R.id.infoTxt));
        click(sat, R.id.submit);
        waitUntil(() -> "停止".equals(text(sat, R.id.submit)));
        assertTrue(text(sat, R.id.reportTimeTxt).matches("时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  2D定位"));
        assertEquals("38 6 30 9 44 2 27 15 12 29", text(sat, R.id.bdValue1) + " " + text(sat, R.id.bdId1) + " " + text(sat, R.id.bdValue2)
                + " " + text(sat, R.id.bdId2) + " " + text(sat, R.id.gpsValue1) + " " + text(sat, R.id.gpsId1) + " "
                + text(sat, R.id.gpsValue2) + " " + text(sat, R.id.gpsId2) + " " + text(sat, R.id.gpsValue3) + " " + text(sat, R.id.gpsId3));
        assertEquals(View.INVISIBLE, sat.findViewById(R.id.bd3LL).getVisibility());
        assertTrue(record("satellites", "7401", "terminalId").getBoolean("searching"));
        click(sat, R.id.submit);
        waitUntil(() -> "开始".equals(text(sat, R.id.submit)));
        assertEquals("请点击开始按钮进行搜星", text(sat, R.id.infoTxt));
        assertEquals(View.GONE, sat.findViewById(R.id.resultLL).getVisibility());
        assertTrue(!record("satellites", "7401", "terminalId").getBoolean("searching"));
    }

    private static JSONObject record(String list, String id) throws Exception {
        return record(list, id, "id");
    }

    /** The server's record of the list whose field has the value. */
    private static JSONObject record(String list, String value, String field) throws Exception {
        JSONArray all = new JSONObject(server()).getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            if (value.equals(all.getJSONObject(i).optString(field))) return all.getJSONObject(i);
        }
        throw new AssertionError("no " + list + " " + value);
    }
}
