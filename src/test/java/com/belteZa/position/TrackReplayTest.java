package com.belteZa.position;

import static com.belteZa.Ui.*;
import static com.belteZa.position.PositionMapTest.fromTile;
import static com.belteZa.position.PositionMapTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.amap.api.maps.AMap;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.db.TrackCountDB;
import java.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class TrackReplayTest {
    private static int icon(TrackReplayActivity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.posstart)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void parentPicksTheDayOfTheTrackAndPlaysItPausesAndPlaysAgain() throws Exception {
        // Watch 401's seeded track: three GPS fixes yesterday, none today.
        LocalDate day = LocalDate.now().minusDays(1);
        int daysAgo = 1;
        TrackReplayActivity replay = fromTile("13800000001", R.id.fun_go_where, TrackReplayActivity.class);
        AMap a = map(replay);
        click(replay, R.id.posstart);
        toast("该时间段内没有轨迹");
        assertTrue(a.getMarkers().isEmpty());

        click(replay, R.id.datechose2);
        View dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int row = daysAgo + 1;
        TextView count = dialog.findViewById(getId("d" + row + "Txt"));
        waitUntil(() -> "3".equals(count.getText().toString()));
        assertEquals("0", ((TextView) dialog.findViewById(R.id.d1Txt)).getText().toString());
        waitUntil(() -> new TrackCountDB(replay).select("401") != null);
        assertEquals("3", new TrackCountDB(replay).select("401").getWeekCount().split(",")[daysAgo]);
        dialog.findViewById(getId("date" + row)).performClick();
        dialog.findViewById(R.id.submit).performClick();
        assertEquals(day + " " + "星期" + "一二三四五六日".charAt(day.getDayOfWeek().getValue() - 1),
                text(replay, R.id.datechosetxt2));

        click(replay, R.id.posstart);
        waitUntil(() -> icon(replay) == R.drawable.track_pause_p);
        toast("轨迹回放结束");
        assertEquals(3, a.getMarkers().size());
        assertEquals(2, a.getPolylines().size());
        assertTrue(a.getMarkers().get(2).getSnippet().endsWith(": 3<br><b>时间</b>: " + day + " 07:50:00"));
        click(replay, R.id.bt_last);
        click(replay, R.id.bt_next);
        toast("已经是最后一个轨迹点！");

        // Play again, pausing after the first point: the played points are the new play's only.
        click(replay, R.id.posstart);
        waitUntil(() -> a.getMarkers().size() == 1);
        click(replay, R.id.posstart);
        assertEquals(R.drawable.track_play_p, icon(replay));
        settle(800);
        int paused = a.getMarkers().size();
        settle(600);
        assertEquals(paused, a.getMarkers().size());
        assertTrue(paused < 3);
        click(replay, R.id.posstart);
        toast("轨迹回放结束");
        assertEquals(3, a.getMarkers().size());
        click(replay, R.id.bt_first);
        click(replay, R.id.bt_next);
        click(replay, R.id.bt_next);
        ShadowToast.reset();
        click(replay, R.id.bt_next);
        toast("已经是最后一个轨迹点！");
    }

    private static void settle(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(25)) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    private static int getId(String name) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", "com.belteZa");
    }
}
