/*
 * Contract for screens that show a flag-driven wait dialog and toasts, and that expose their
 * hosting Activity.
 */
package com.belteZa.app;

import android.app.Activity;

public interface ActivityAlert {
    public void showWaitDialog(int flag);

    public void hideWaitDialog(int flag);

    public void showShortToast(String msg);

    public void showLongToast(String msg);

    public void showShortToast(int msg);

    public void showLongToast(int msg);

    public Activity getActivity();
}
