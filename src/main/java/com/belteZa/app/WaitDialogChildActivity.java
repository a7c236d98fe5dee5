/*
 * Activity variant that builds its wait dialog on its parent activity and uses standard toasts for
 * both durations. The dialog follows the same flag rules as WaitDialogActivity. It is created
 * lazily, reused across show and hide calls, and dismissed when the activity is destroyed.
 */
package com.belteZa.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Toast;

import com.belteZa.R;

public class WaitDialogChildActivity extends Activity implements ActivityAlert {

    private AlertDialog waitDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void showWaitDialog(int flag) {
        // Same flag mapping as WaitDialogActivity: flags 1 and 2 show the dialog, while hiding
        // happens only for 1 and 3.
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
                waitDialog.hide();
                break;
            case 2:
                break;
        }
    }

    private void createWaitDialog() {
        // getParent() returns the hosting activity only when this one is embedded, so the dialog
        // is built on the parent's context rather than this activity's.
        waitDialog = new ProgressDialog(getParent(), R.style.WaitDialogTheme);
        waitDialog.setMessage("　请稍候...　");
        waitDialog.setCancelable(false);
    }

    @Override
    public void showShortToast(String msg) {
        Toast.makeText(WaitDialogChildActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLongToast(String msg) {
        Toast.makeText(WaitDialogChildActivity.this, msg, Toast.LENGTH_LONG).show();
    }



    @Override
    public void showShortToast(int msg) {
        Toast.makeText(WaitDialogChildActivity.this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLongToast(int msg) {
        Toast.makeText(WaitDialogChildActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public Activity getActivity() {
        return WaitDialogChildActivity.this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissal here ends the dialog that hide calls only concealed.
        if (waitDialog != null) {
            waitDialog.dismiss();
        }

    }
}
