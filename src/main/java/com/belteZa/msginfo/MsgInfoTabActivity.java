/*
 * Hosts two tabs when the application has a student id: a received-message list
 * (MsgReceiveInfoActivity) and a sent-message list (MsgSendInfoActivity). When that id is the
 * empty string, the tabs are hidden and a no-student text is shown instead. The receive tab is
 * given the "listener" extra that this activity was started with. Activity results that reach this
 * host are passed to the current tab's activity if it implements TabOnActivityResultListener, and
 * back presses go to the enclosing activity.
 */
package com.belteZa.msginfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.R;
import com.belteZa.app.WaitDialogTabActivity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MsgInfoTabActivity extends WaitDialogTabActivity {

    /**
     * TabActivityResultListener.
     */
    public interface TabOnActivityResultListener extends Serializable {
        /**
         * Tab中的Activity的onResult()的callback.
         *
         * @param requestCode 请求码
         * @param resultCode  处理结果码
         * @param data        回传数据
         */
        void onTabActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Obtained from getTabHost() in initTab, where both tabs are added to it.
     */
    private TabHost tabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.msginfotabex1);

        initTab();
    }

    private void initTab() {
        tabHost = this.getTabHost();

        String studentId = ((ABDApplication) this.getApplication()).getStudentId(MsgInfoTabActivity.this);
        // Only the empty string takes the no-student branch; any other value, including null,
        // builds the tabs.
        if ("".equals(studentId)) {
            tabHost.setVisibility(View.GONE);
            MsgInfoTabActivity.this.findViewById(R.id.noStudentText).setVisibility(View.VISIBLE);
        } else {
            tabHost.setVisibility(View.VISIBLE);
            MsgInfoTabActivity.this.findViewById(R.id.noStudentText).setVisibility(View.GONE);

            // Clearing first keeps the tab count at two if initTab runs again on the same host.
            tabHost.clearAllTabs();

            Intent MsgReceiveInfoActivity = new Intent(MsgInfoTabActivity.this,
                    MsgReceiveInfoActivity.class);
            // Only the receive tab gets the forwarded "listener" extra; the send tab's intent
            // carries none.
            MsgReceiveInfoActivity.putExtra("listener",
                    this.getIntent().getSerializableExtra("listener"));
            LayoutInflater inflater = LayoutInflater.from(MsgInfoTabActivity.this);
            TextView tv = (TextView) inflater.inflate(R.layout.tabheader, null);
            tv.setText("收到信息");

            TabHost.TabSpec spec = tabHost.newTabSpec("receive").setIndicator(tv)
                    .setContent(MsgReceiveInfoActivity);
            tabHost.addTab(spec);

            Intent MsgSendInfoActivity = new Intent(MsgInfoTabActivity.this, MsgSendInfoActivity.class);
            // A view can have only one parent, so the second tab inflates a fresh header instead
            // of reusing the first one.
            tv = (TextView) inflater.inflate(R.layout.tabheader, null);
            tv.setText("已发信息");
            // Tags are "receive" and "send"; because receive was added first it is index 0, which
            // setCurrentTab(0) selects.
            spec = tabHost.newTabSpec("send").setIndicator(tv)
                    .setContent(MsgSendInfoActivity);
            tabHost.addTab(spec);

            tabHost.setCurrentTab(0);

            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                @Override
                public void onTabChanged(String tabId) {
                }
            });
        }
    }

    /**
     * Finds the Activity behind a view's context. On API level 24 and above, a view's context can
     * be the framework's internal DecorContext, which is resolved by reading its private
     * mPhoneWindow field through reflection and calling getContext() on that window. Below level
     * 24 the context is cast straight to Activity. Each call logs which branch ran.
     */
    public Activity getActivityByView(View view) {
        Activity activityResult = null;
        if (Build.VERSION.SDK_INT >= 24) {
            // An activity context is returned directly; other contexts are matched by class name,
            // and any that does not match leaves the result null.
            if (view.getContext() instanceof Activity) {
                activityResult = (Activity) view.getContext();
            } else if (view.getContext().getClass().getName().contains("com.android.internal.policy.DecorContext")) {
                try {
                    // Any failure here, such as a missing field or a window context that is not an
                    // Activity, is caught below and leaves the result null.
                    Field field = view.getContext().getClass().getDeclaredField("mPhoneWindow");
                    field.setAccessible(true);
                    Object phoneWindow = field.get(view.getContext());
                    Method m = phoneWindow.getClass().getMethod("getContext");
                    Activity activity = (Activity) m.invoke(phoneWindow);
                    activityResult = activity;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            Log.i("版本---", "getActivityContent: 系统版本7.0以上");
        } else {
            Activity activity = (Activity) view.getContext();
            activityResult = activity;
            Log.i("版本---", "getActivityContent: 系统版本7.0以下");
        }

        return activityResult;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Results of the details that a tab opened through this host are passed to that tab.
        Activity activity = getLocalActivityManager().getCurrentActivity();
        // If the current tab's activity does not implement the interface, the result is dropped,
        // and super.onActivityResult is not called.
        if (activity instanceof TabOnActivityResultListener) {
            ((TabOnActivityResultListener) activity).onTabActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is delegated to the parent activity that embeds this host.
        getParent().onBackPressed();
    }
}
