/*
 * Hosts two tabs, each running its own child activity from an intent: terminal settings and
 * position lookup. Activity results that arrive here are passed to the current tab's activity when
 * it implements the nested TabOnActivityResultListener interface. The back key is handed to the
 * parent activity. getActivityByView finds the activity that owns a view, using reflection on API
 * 24 and above when the view's context is a DecorContext.
 */
package com.belteZa.teacher.admin.phoneset;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.belteZa.R;
import com.belteZa.app.WaitDialogTabActivity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TchAdminStuManageTabActivity extends WaitDialogTabActivity {

	private TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msginfotab);

		initTab();
	}

	private void initTab() {
		tabHost = getTabHost();
		// Tabs are added to an empty host, so the tab indexes below are 0 for settings and 1 for
		// position.
		tabHost.clearAllTabs();

		Intent intent = new Intent(this, TchPhoneSetActivity.class);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		TextView tv = (TextView) layoutInflater.inflate(R.layout.t_tabheader,
				null);
		tv.setText("终端管理");
		// The tab ids "phoneset" and "position" identify the tabs within the TabHost.
		TabHost.TabSpec spec = tabHost.newTabSpec("phoneset").setIndicator(tv)
				.setContent(intent);
		tabHost.addTab(spec);

		Intent intent1 = new Intent(this, TchPosBanjisActivity.class);
		TextView tv1 = (TextView) layoutInflater.inflate(R.layout.t_tabheader,
				null);
		tv1.setText("位置查询");
		spec = tabHost.newTabSpec("position").setIndicator(tv1)
				.setContent(intent1);
		tabHost.addTab(spec);

		// The settings tab is shown first.
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is forwarded to the current tab's activity (e.g. the settings list refreshes
		// after an add).
		Activity subActivity = getLocalActivityManager().getCurrentActivity();
		if (subActivity instanceof TabOnActivityResultListener) {
			((TabOnActivityResultListener) subActivity).onTabActivityResult(requestCode, resultCode, data);
		}
		// The result is forwarded before the superclass call, and tabs that don't implement the
		// interface get nothing.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back is passed to the parent, so this activity expects to run inside an enclosing
		// activity.
		getParent().onBackPressed();
	}

	/**
	 * 获取view所属的Activity
	 */
	public Activity getActivityByView(View currentview) {
		Activity activity = null;

		// API level 24 is the version the log lines call "7.0".
		if (android.os.Build.VERSION.SDK_INT >= 24) {
			// A DecorContext is not an Activity, so the activity is taken from its mPhoneWindow
			// field and that window's getContext() method.
			if (currentview.getContext().getClass().getName().contains(
					"com.android.internal.policy.DecorContext")) {
				try {
					Field field = currentview.getContext()
							.getClass().getDeclaredField("mPhoneWindow");
					field.setAccessible(true); // 设置些属性是可以访问的
					Object object = field.get(currentview.getContext());
					Method method = object.getClass().getMethod("getContext");
					activity = (Activity) method.invoke(object);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (currentview.getContext() instanceof Activity) {
				activity = (Activity) currentview.getContext();
			}
			Log.i("版本---", "getActivityContent: 系统版本" + "7.0以上");
		} else {
			// Below API 24 the view's context is cast directly, which needs it to be an Activity.
			activity = (Activity) currentview.getContext();
			Log.i("版本---", "getActivityContent: 系统版本" + "7.0以下");
		}
		// On API 24 and above this returns null when the context is neither a DecorContext nor an
		// activity, or the reflection fails.
		return activity;
	}

	/**
	 * Implemented by tab activities that want the results forwarded from onActivityResult.
	 */
	public interface TabOnActivityResultListener extends Serializable {
		public void onTabActivityResult(int requestCode, int resultCode,
				Intent data);
	}
}
