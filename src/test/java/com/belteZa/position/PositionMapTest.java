package com.belteZa.position;

import static com.belteZa.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.db.PositionDB;
import com.belteZa.main.MaipuMainActivity;
import com.belteZa.stub.server.SchoolServer;
import com.iflytek.cloud.SpeechSynthesizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PositionMapTest {
    /** The parent's home menu (the "main" tab). */
    static Activity menu(String code) {
        return tab(next(login(0, code, "123456"), MaipuMainActivity.class), "main");
    }

    /** The screen a menu tile opens. */
    static <T extends Activity> T fromTile(String code, int tile, Class<T> screen) {
        Activity menu = menu(code);
        click(menu, tile);
        return next(menu, screen);
    }

    static AMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.map)).getMap();
    }

    /** The terminal record the server holds. */
    static JSONObject terminal(String id) throws Exception {
        JSONArray a = new JSONObject(server()).getJSONArray("terminals");
        for (int i = 0; ; i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i);
    }

    /** Waits for the map to give up a refresh (no new fix in 60 s) and fetch the last fix. */
    static void fallBack() throws InterruptedException {
        for (int i = 0; i < 700 && !ShadowToast.showedToast("定位失败，请稍后再试"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void c88pMapShowsTheFixAndRefreshesItFromTheWatch() throws Exception {
        // The home menu keeps a t_Position row for its watch (from userInfo), which the map updates.
        PositionDB db = new PositionDB(RuntimeEnvironment.getApplication());
        if (db.select("9401") == null) db.insert("9401", "", "", "", "0", "0");
        PositionMapActivity map = fromTile("13800009101", R.id.fun_position, PositionMapActivity.class);
        AMap a = map(map);
        waitUntil(() -> a.getMarkers().size() == 1 && text(map, R.id.address).length() > 0);
        assertEquals("上城区解放路", text(map, R.id.address));
        assertEquals("18:20:00", a.getMarkers().get(0).getSnippet());
        assertEquals(120.1651, a.getMarkers().get(0).getPosition().longitude, 1e-9);
        assertTrue(a.getCircles().isEmpty());
        assertEquals(View.GONE, map.findViewById(R.id.radius).getVisibility());

        float zoom = a.getCameraPosition().zoom;
        click(map, R.id.mIBzoomIn);
        assertEquals(zoom + 1, a.getCameraPosition().zoom, 0);
        click(map, R.id.mIBzoomOut);
        click(map, R.id.mIBzoomOut);
        assertEquals(zoom - 1, a.getCameraPosition().zoom, 0);
        click(map, R.id.switchingMap);
        assertEquals(AMap.MAP_TYPE_SATELLITE, a.getMapType());
        click(map, R.id.switchingMap);
        assertEquals(AMap.MAP_TYPE_NORMAL, a.getMapType());

        // The fix is old: refresh commands the watch (sendT78) and polls userPosition until its new fix comes.
        click(map, R.id.refreshMap);
        toast("定位成功");
        assertEquals("刚刚", text(map, R.id.time));
        String fix = new SimpleDateFormat("yyyy-MM-dd ").format(new Date()) + a.getMarkers().get(0).getSnippet();
        assertEquals(fix, terminal("9401").getJSONObject("position").getString("positionTime"));
        JSONArray track = terminal("9401").getJSONArray("track");
        assertEquals(fix, track.getJSONObject(track.length() - 1).getString("time"));
        click(map, R.id.refreshMap);
        toast("刷新太频繁，请一分钟后再试");

        // Next time the map first draws the fix it kept: the server can't answer while its state is locked.
        PositionMapActivity again;
        synchronized (SchoolServer.ensureStarted().store()) {
            again = open(PositionMapActivity.class, map.getIntent());
            assertEquals(fix.substring(11), map(again).getMarkers().get(0).getSnippet());
        }
        waitUntil(() -> text(again, R.id.address).length() > 0);
        assertEquals(1, map(again).getMarkers().size());
    }

    @Test
    public void y1MapShowsTheWifiFixWithItsAccuracyAndHelp() {
        PositionMapY1Activity map = fromTile("13800000002", R.id.fun_position, PositionMapY1Activity.class);
        AMap a = map(map);
        waitUntil(() -> a.getMarkers().size() == 1 && a.getCircles().size() == 1);
        assertEquals("西湖区文三路", text(map, R.id.address));
        assertEquals("精度120米", text(map, R.id.radius));
        assertEquals(120, a.getCircles().get(0).getOptions().getRadius(), 0);
        assertEquals(30.2801, a.getCircles().get(0).getOptions().getCenter().latitude, 1e-9);
        assertEquals(View.GONE, map.findViewById(R.id.refreshMap).getVisibility());

        click(map, R.id.ms);
        PositionExplainActivity help = next(map, PositionExplainActivity.class);
        assertEquals(View.GONE, help.findViewById(R.id.current_mode_1).getVisibility());
        assertEquals(View.VISIBLE, help.findViewById(R.id.current_mode_2).getVisibility());
    }

    @Test
    public void y2MapNavigatesToTheChild() {
        PositionMapY2Activity map = fromTile("13800000003", R.id.fun_position, PositionMapY2Activity.class);
        waitUntil(() -> map(map).getMarkers().size() == 1 && "拱墅区湖墅南路".equals(text(map, R.id.address)));
        click(map, R.id.position_navigation);
        AmapNaviParams route = AmapNaviPage.getLastParams();
        assertNull(route.getStart());
        assertEquals(30.2901, route.getEnd().getCoordinate().latitude, 1e-9);
        assertEquals(120.1401, route.getEnd().getCoordinate().longitude, 1e-9);
        assertEquals(AmapNaviType.DRIVER, route.getNaviType());
        // The route screen hands its guidance text to the app, which speaks it.
        AmapNaviPage.getLastCallback().onGetNavigationText("前方路口右转，目的地在您右侧");
        assertEquals("前方路口右转，目的地在您右侧", SpeechSynthesizer.getLastSpokenText());
        assertEquals("xiaoyan", SpeechSynthesizer.getSynthesizer().getParameter("voice_name"));
    }

    @Test
    public void sharingSendsTheChildsPositionToTheChooser() {
        PositionMapY1Activity map = fromTile("13800000002", R.id.fun_position, PositionMapY1Activity.class);
        waitUntil(() -> map(map).getMarkers().size() == 1);
        assertEquals(View.VISIBLE, map.findViewById(R.id.location_share).getVisibility());
        click(map, R.id.location_share);
        PositionSharingActivity share = next(map, PositionSharingActivity.class);
        waitUntil(() -> share.findViewById(R.id.share).isEnabled());
        String text = "位置：浙江省杭州市西湖区文三路\n时间：" + java.time.LocalDate.now().minusDays(1) + " 17:05:00\n定位方式：WIFI定位";
        assertEquals(text, text(share, R.id.share_text));
        click(share, R.id.share);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void offlineWatchRefusesRefreshAndTheParentMayRetryAtOnce() {
        PositionMapActivity map = fromTile("13800009105", R.id.fun_position, PositionMapActivity.class);
        waitUntil(() -> map(map).getMarkers().size() == 1);
        click(map, R.id.refreshMap);
        toast("设备未开机或未开通GPRS功能");
        ShadowToast.reset();
        click(map, R.id.refreshMap);
        toast("设备未开机或未开通GPRS功能");
        assertEquals("位置", text(map, R.id.headtitle));
    }

    @Test
    public void watchWithoutAFixCannotBeNavigatedToAndRefreshFallsBackAfterAMinute() throws Exception {
        PositionMapActivity map = fromTile("13800009104", R.id.fun_position, PositionMapActivity.class);
        toast("暂无位置信息");
        click(map, R.id.position_navigation);
        toast("位置未成功获取,暂时不能导航！");
        click(map, R.id.refreshMap);
        waitUntil(() -> "正在定位…".equals(text(map, R.id.headtitle)));
        // The watch answers the command without a fix: after 60 s the map gives up and fetches the last fix.
        fallBack();
        toast("暂无位置信息");
        assertEquals("位置", text(map, R.id.headtitle));
        assertTrue(map(map).getMarkers().isEmpty());
    }

    @Test
    public void refreshWithoutANewFixFallsBackToTheLastFixOnTheOpenMap() throws Exception {
        // The watch locates by base station only, which a refresh does not take as a new fix.
        String seeded = new JSONObject(server()).getJSONArray("terminals").toString();
        JSONArray watches = new JSONArray(seeded);
        for (int i = 0; i < watches.length(); i++) {
            JSONObject t = watches.getJSONObject(i);
            if (t.getString("id").equals("9401")) t.getJSONObject("position").put("isGps", 0);
        }
        SchoolServer.ensureStarted().store().set("terminals", watches.toString());
        try {
            Activity menu = menu("13800009101");
            waitUntil(() -> new PositionDB(RuntimeEnvironment.getApplication()).select("9401") != null);
            click(menu, R.id.fun_position);
            PositionMapActivity map = next(menu, PositionMapActivity.class);
            waitUntil(() -> map(map).getMarkers().size() == 1 && text(map, R.id.time).length() > 0);
            click(map, R.id.refreshMap);
            waitUntil(() -> "正在定位…".equals(text(map, R.id.headtitle)));
            fallBack();
            waitUntil(() -> "位置".equals(text(map, R.id.headtitle)));
            assertEquals(1, map(map).getMarkers().size());
            assertEquals("上城区解放路", text(map, R.id.address));
        } finally {
            SchoolServer.ensureStarted().store().set("terminals", seeded);
        }
    }
}
