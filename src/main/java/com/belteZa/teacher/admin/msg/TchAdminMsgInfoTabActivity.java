/*
 * Hosts three tabs, and each tab embeds its own message-sending activity: school-wide, class and
 * teacher notices. Each tab uses a header inflated from a shared layout. onCreate sets the content
 * view before calling initTab, because initTab needs the tab host from that layout. Activity
 * results that reach this host are handed to whichever embedded activity is shown, if it
 * implements the nested listener interface. Back presses are passed up to the parent activity.
 */
package com.belteZa.teacher.admin.msg;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.belteZa.R;
import com.belteZa.app.WaitDialogTabActivity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TchAdminMsgInfoTabActivity extends WaitDialogTabActivity {
    private TabHost tabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_msginfotab);
        initTab();
    }

    private void initTab() {
        tabHost = getTabHost();
        // Clearing first means a repeated call to initTab rebuilds the three tabs rather than
        // appending them after existing ones.
        tabHost.clearAllTabs();
        TabHost.TabSpec spec;//当前的选项
        Intent intent;// 每个选项的intent，与Activity之间的桥梁
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        intent = new Intent(this, TchSchoolMsgSendInfoActivity.class);
        // Each tab inflates a fresh header view, because a single view cannot serve as the
        // indicator of two tabs at once.
        TextView tv = (TextView) layoutInflater.inflate(R.layout.t_tabheader, null);
        tv.setText("通知全校");
        spec = tabHost.newTabSpec("nschool").setIndicator(tv).setContent(intent);
        tabHost.addTab(spec);
        intent = new Intent(this, TchBanjiMsgSendInfoActivity.class);
        tv = (TextView) layoutInflater.inflate(R.layout.t_tabheader, null);
        tv.setText("通知班级");
        spec = tabHost.newTabSpec("nclass").setIndicator(tv).setContent(intent);
        tabHost.addTab(spec);
        intent = new Intent(this, TchNoticeMsgSendInfoActivity.class);
        tv = (TextView) layoutInflater.inflate(R.layout.t_tabheader, null);
        tv.setText("通知老师");
        spec = tabHost.newTabSpec("nteacher").setIndicator(tv).setContent(intent);
        tabHost.addTab(spec);

        // Index 0 is the school-wide tab, since it was the first one added.
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
            }
        });
    }

    /**
     * 将结果转交给当前选项中的Activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results arrive at this host rather than at the embedded activity, so the child currently
        // displayed is looked up and given the same codes and data; activities in the other tabs
        // receive nothing.
        Activity subActivity = this.getLocalActivityManager().getCurrentActivity();
        if (subActivity instanceof TabOnActivityResultListener) {
            TabOnActivityResultListener listener = (TabOnActivityResultListener) subActivity;
            listener.onTabActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Implemented by embedded tab activities that want the host's activity results forwarded to
     * them.
     */
    public interface TabOnActivityResultListener extends Serializable {
        void onTabActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * From API level 24, a context whose class name contains DecorContext is not the activity
     * itself, so its mPhoneWindow field is read by reflection and that window's getContext result
     * is returned. If that reflective lookup throws, the stack trace is printed and null is
     * returned. Any other context is cast directly to Activity.
     */
    public Activity getActivityByView(View view) {
        Activity activity = null;
        if (Build.VERSION.SDK_INT >= 24) {
            if (view.getContext().getClass().getName().contains("com.android.internal.policy.DecorContext")) {
                try {
                    Field field = view.getContext().getClass().getDeclaredField("mPhoneWindow");
                    field.setAccessible(true);
                    Object obj = field.get(view.getContext());
                    Method method = obj.getClass().getMethod("getContext");
                    activity = (Activity) method.invoke(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                activity = (Activity) view.getContext();
            }
        } else {
            activity = (Activity) view.getContext();
        }
        return activity;
    }

    @Override
    public void onBackPressed() {
        // The back press goes to the parent activity that holds this screen, instead of this
        // screen handling it on its own.
        getParent().onBackPressed();
    }

}
