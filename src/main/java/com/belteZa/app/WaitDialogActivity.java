/*
 * Activity that implements the alert contract with one lazily built progress dialog, custom short
 * toasts and standard long toasts. The wait dialog is created on first use, shown or hidden
 * according to the flag, and dismissed in onDestroy. onDestroy also sets a flag that callers read
 * through isActivityDestroy. A static helper reports whether the system lists an active network.
 */
package com.belteZa.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.belteZa.R;
import com.belteZa.widget.CustomToast;
import com.belteZa.widget.EToast;

public class WaitDialogActivity extends Activity implements ActivityAlert {
    private AlertDialog waitDialog;
    private CustomToast toast;
    private EToast etoast;
    private boolean isActivityDestroy = false;

    public boolean isActivityDestroy() {
        return isActivityDestroy;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void showWaitDialog(int flag) {
        // Flags 1 and 2 show the dialog, and 0 and 3 do nothing. hideWaitDialog maps the flags
        // differently, hiding only on 1 and 3, so a dialog shown with flag 2 stays up until a hide
        // call with 1 or 3.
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
                // hide keeps the dialog object for reuse, and a hide before any show still builds
                // the dialog first.
                waitDialog.hide();
                break;
            case 2:
                break;
        }
    }

    private void createWaitDialog() {
        waitDialog = new ProgressDialog(this, R.style.WaitDialogTheme);
        waitDialog.setMessage("正在拼命加载，请稍候...　");
        waitDialog.setCancelable(false);
    }

    @Override
    public void showShortToast(String msg) {
        // The previous short toast is cancelled and a fresh EToast is created on each call, so the
        // field holds only the newest one.
        if (etoast != null) {
            etoast.cancel();
        }
        etoast = new EToast(this);
        EToast.makeText(this, msg, 1);
        etoast.show();
    }

    @Override
    public void showLongToast(String msg) {
        Toast.makeText(WaitDialogActivity.this, msg, Toast.LENGTH_LONG).show();
    }



    @Override
    public void showShortToast(int msg) {
        Log.i("toast---", "" + msg);
        if (etoast != null) {
            etoast.cancel();
        }
        etoast = new EToast(this);
        EToast.makeText(this, msg, 1);
        etoast.show();
    }

    @Override
    public void showLongToast(int msg) {
        Toast.makeText(WaitDialogActivity.this, msg, Toast.LENGTH_LONG).show();
    }


    @Override
    public Activity getActivity() {
        return WaitDialogActivity.this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Read through isActivityDestroy; nothing in this class resets it to false.
        isActivityDestroy = true;

        if (waitDialog != null) {
            waitDialog.dismiss();
        }

    }


    // 判断网络是否可用
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Returns true whenever any active network entry is reported; a null context returns
            // false.
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return true;
            }
        }
        return false;
    }
}
