/*
 * Tab-hosting activity with the same alert behavior as the other implementations. Its lazily built
 * progress dialog is shown for flags 1 and 2 and hidden for flags 1 and 3, it uses standard short
 * and long toasts, and the dialog is dismissed in onDestroy. The dialog uses this activity as its
 * context, unlike WaitDialogChildActivity, which uses its parent.
 */
package com.belteZa.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Toast;

import com.belteZa.R;

public class WaitDialogTabActivity extends TabActivity implements ActivityAlert {

    private AlertDialog waitDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void showWaitDialog(int flag) {
        switch (flag) {
            case 0:
                break;
            case 1:
            case 2:
                if (waitDialog == null) {
                    createWaitDialog();
                }
                waitDialog.show();
                break;
            case 3:
                break;
        }
    }

    @Override
    public void hideWaitDialog(int flag) {
        switch (flag) {
            case 0:
                break;
            case 1:
            case 3:
                if (waitDialog == null) {
                    createWaitDialog();
                }
                // A hide before any show still creates the dialog, so later shows reuse that same
                // instance.
                waitDialog.hide();
                break;
            case 2:
                break;
        }
    }

    private void createWaitDialog() {
        waitDialog = new ProgressDialog(this, R.style.WaitDialogTheme);
        waitDialog.setMessage("　请稍候...　");
        waitDialog.setCancelable(false);
    }

    @Override
    public void showShortToast(String msg) {
        Toast.makeText(WaitDialogTabActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLongToast(String msg) {
        Toast.makeText(WaitDialogTabActivity.this, msg, Toast.LENGTH_LONG).show();
    }



    @Override
    public void showShortToast(int msg) {
        Toast.makeText(WaitDialogTabActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLongToast(int msg) {
        Toast.makeText(WaitDialogTabActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public Activity getActivity() {
        // Lets code that holds only an ActivityAlert reach this tab host as an Activity.
        return WaitDialogTabActivity.this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (waitDialog != null) {
            waitDialog.dismiss();
        }

    }
}
