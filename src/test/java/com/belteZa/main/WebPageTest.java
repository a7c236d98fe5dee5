package com.belteZa.main;

import static com.belteZa.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import com.belteZa.AppTestRunner;
import com.belteZa.R;
import com.belteZa.main.morefunction.MoreFunctionActivity;
import com.belteZa.main.morefunction.MoreFunctionTest;
import com.belteZa.main.morefunction.MoreFunctionY2Activity;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class WebPageTest {
    /** Opens the page of a "more" tile; returns what the server answers to the post the page was given. */
    private static String page(android.app.Activity more, int tile, String title) throws Exception {
        click(more, tile);
        LoginWebViewActivity w = next(more, LoginWebViewActivity.class);
        Intent i = w.getIntent();
        assertEquals(title == null ? View.GONE : View.VISIBLE, w.findViewById(R.id.headview).getVisibility());
        WebView web = w.findViewById(R.id.webView);
        Object lg = shadowOf(web).getJavascriptInterface("lg");
        assertSame(w, lg);
        for (String m : new String[] {"showHD", "hideHD", "clearH", "exitH"}) {
            assertTrue(m, lg.getClass().getMethod(m).isAnnotationPresent(JavascriptInterface.class));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(i.getStringExtra("url")).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(i.getStringExtra("post").getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void fenceAndSafetyPagesShowWhoseWatchItIs() throws Exception {
        MoreFunctionActivity more = MoreFunctionTest.more("13810100001", MoreFunctionActivity.class);
        String fence = page(more, R.id.fun_dzwl, null);
        assertTrue(fence, fence.contains("电子围栏") && fence.contains("王小雨的手表"));
        String safety = page(more, R.id.fun_aqgl, "安全管理");
        assertTrue(safety, safety.contains("安全管理") && safety.contains("王小雨的手表"));
        String y2 = page(MoreFunctionTest.more("13810100003", MoreFunctionY2Activity.class), R.id.fun_dzwl, null);
        assertTrue(y2, y2.contains("电子围栏") && y2.contains("钱小朵的手表"));
    }
}
