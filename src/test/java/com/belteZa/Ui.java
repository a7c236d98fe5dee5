package com.belteZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Short helpers for driving the app's screens as a user would, with the replies of the server stand-in. */
public final class Ui {
    private Ui() {}

    /** Runs the main looper until the condition holds (replies of worker threads and AsyncTasks arrive there). */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the screen that {@code from} starts, checks its class and creates it as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The content of the popup window showing (PopDialog confirms, menus, choosers), or null when none shows. */
    public static android.view.View popup() {
        android.widget.PopupWindow p = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p.getContentView() : null;
    }

    /** Fills and sends the login form (isteacher 0 parent, 1 teacher); returns the form. */
    public static com.belteZa.login.CommonLoginActivity login(int isteacher, String code, String pw) {
        com.belteZa.login.CommonLoginActivity a = open(com.belteZa.login.CommonLoginActivity.class,
                new Intent().putExtra("isteacher", isteacher));
        type(a, R.id.userCode, code);
        type(a, R.id.userPassword, pw);
        click(a, R.id.login);
        return a;
    }

    /** Shows the tab with this tag and returns its screen. */
    public static Activity tab(android.app.TabActivity host, String tag) {
        host.getTabHost().setCurrentTabByTag(tag);
        shadowOf(Looper.getMainLooper()).idle();
        return host.getLocalActivityManager().getCurrentActivity();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        assertTrue("not shown: " + a.getResources().getResourceEntryName(id), a.findViewById(id).isShown());
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for a toast with this text. */
    public static void toast(String expected) {
        waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The server stand-in's whole state as JSON text. */
    public static String server() {
        return com.belteZa.stub.server.SchoolServer.ensureStarted().store().dump();
    }
}
