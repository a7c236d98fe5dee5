package com.belteZa;


import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README): starts the launcher GKInitActivity with the school server stand-in, follows the
 * screens it opens, prints what each shows and writes a picture of the last one to target/start.png.
 * -Dstart.login=parent|teacher|admin first signs that seeded user in, so the start finds a remembered login.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        String who = System.getProperty("start.login", "");
        if (!who.isEmpty()) {
            String code = who.equals("parent") ? "13800000001" : who.equals("teacher") ? "13900000001" : "13900000002";
            Ui.login(who.equals("parent") ? 0 : 1, code, "123456");
            Ui.waitUntil(() -> org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                    .getNextStartedActivity() != null);
            System.out.println("(remembered login: " + who + " " + code + ")");
        }
        Activity screen = Ui.open(GKInitActivity.class, new Intent());
        Intent started;
        while ((started = waitStarted()) != null) {
            show(screen);
            screen = Ui.open(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
        }
        show(screen);
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture of the last screen: " + png.getAbsolutePath());
    }

    private static Intent waitStarted() {
        Intent[] started = new Intent[1];
        try {
            Ui.waitUntil(() -> (started[0] = org.robolectric.Shadows.shadowOf(
                    org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        } catch (AssertionError timedOut) {
            return null;
        }
        return started[0];
    }

    private static void show(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("== " + screen.getClass().getSimpleName() + ":" + texts);
    }

    private static void collect(View v, StringBuilder texts) {
        if (v.getVisibility() != View.VISIBLE || v.getHeight() == 0) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            texts.append(" [").append(((TextView) v).getText()).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }
}
