package com.belteZa.main.morefunction;

import static com.belteZa.Ui.*;
import static com.belteZa.main.HomeTest.choose;
import static com.belteZa.main.HomeTest.home;
import static com.belteZa.main.HomeTest.rows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.main.MaipuMainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class StepTest {
    @Test
    public void sevenDaysOfStepsAndTheClassRanking() {
        Activity menu = tab(home("13800000001"), "main");
        click(menu, R.id.fun_step);
        StepActivity step = next(menu, StepActivity.class);
        waitUntil(() -> step.findViewById(R.id.ll_no_steps).getVisibility() == View.GONE && text(step, R.id.tv_top).equals("3"));
        assertArrayEquals(new int[] {3650, 8120, 7004, 0, 10230, 0, 5400},
                (int[]) ReflectionHelpers.getField(step.findViewById(R.id.stepChartView), "mValues"));
        assertEquals("最新步数 3650", text(step, R.id.rank) + " " + text(step, R.id.tv_latest_step));
        assertTrue(step.findViewById(R.id.tv_top).isShown());
        assertTrue(rows(step, R.id.msgLayout).startsWith("1 | 李华 | 5210; 2 | 孙小月 | 4100; 3 | 张明 | 3650; 4 | 周小雨 | 2980"));

        // a watch with no child: today's steps under 今日步数, and no class rank
        MaipuMainActivity home = home("13870000003");
        click(tab(home, "my"), R.id.qhhz);
        choose(4);
        Activity watchOnly = tab(next(home, MaipuMainActivity.class), "main");
        waitUntil(() -> "宝贝".equals(text(watchOnly, R.id.user_name)));
        click(watchOnly, R.id.fun_step);
        StepActivity noChild = next(watchOnly, StepActivity.class);
        waitUntil(() -> noChild.findViewById(R.id.ll_no_steps).getVisibility() == View.GONE);
        assertEquals("今日步数 1500", text(noChild, R.id.rank) + " " + text(noChild, R.id.tv_latest_step));
        assertFalse(noChild.findViewById(R.id.tv_top).isShown());
    }
}
