package com.belteZa.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short toast of WaitDialogActivity. makeText only records the text (shared by every instance);
 * show() shows the last recorded text. Safe to call from any thread: the work runs on the main
 * looper.
 */
public class EToast {
    private static String text = "";

    private final Context context;
    private Toast toast;

    public EToast(Context context) {
        this.context = context;
    }

    /**
     * The duration is not used: an EToast is always short.
     */
    public static EToast makeText(Context context, String msg, int duration) {
        text = msg;
        return new EToast(context);
    }

    public static EToast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getString(resId), duration);
    }

    public void show() {
        final String msg = text;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    public void cancel() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
            }
        });
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
