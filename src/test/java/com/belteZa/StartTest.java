package com.belteZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.belteZa.login.LoginChooseActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class StartTest {
    @Test
    public void noStoredUserShowsSplashThenLoginChoice() throws Exception {
        GKInitActivity splash = Robolectric.buildActivity(GKInitActivity.class).setup().get();
        assertEquals("V1.0.0", ((TextView) splash.findViewById(R.id.version)).getText().toString());
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(LoginChooseActivity.class.getName(), next.getComponent().getClassName());
    }
}
