/*
 * Hosts a two-tab leave-request screen: the first tab embeds MsgQingjiaReceiveInfoActivity and the
 * second embeds MsgQingjiaSendInfoActivity, each as a child activity. A header with a back arrow
 * and a compose button sits above the tabs. The compose button opens MsgQingjiaSendActivity.
 * Results that child activities request through this host come back to onActivityResult here. They
 * are passed on only to whichever child is current, and only if it implements
 * TabOnActivityResultListener. getActivityByView resolves a view's owning Activity, using
 * reflection when the view's context is a DecorContext on API 24 and above.
 */
package com.belteZa.msginfoqingjia;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belteZa.R;
import com.belteZa.app.WaitDialogTabActivity;
import com.belteZa.main.MenuActivity;
import com.belteZa.msgsendqingjia.MsgQingjiaSendActivity;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MsgInfoQingjiaTabActivity extends WaitDialogTabActivity {
	private TabHost tabHost;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msginfotab);
        // The result code is set before any user action, so it is what the launching screen
        // receives when this screen is closed by the back arrow or the back key.
        setResult(MenuActivity.RESULT_CODE_FINISH_QINGJIA);

        TextView headtitleTV = (TextView) findViewById(R.id.headtitle);
        headtitleTV.setText("请假");
        headtitleTV.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
        headback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The header arrow goes through onBackPressed, so it takes the same path as the
                // hardware back key.
                MsgInfoQingjiaTabActivity.this.onBackPressed();
            }
        });

        Button headexist = (Button)findViewById(R.id.headexist);
        headexist.setBackgroundResource(R.drawable.newmsg_normal);
        headexist.setVisibility(View.VISIBLE);
        headexist.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(MsgInfoQingjiaTabActivity.this, MsgQingjiaSendActivity.class);
				// This uses a plain startActivity, so the compose screen returns no result to
				// onActivityResult here.
				MsgInfoQingjiaTabActivity.this.startActivity(i);
			}});
        initTab();
    }
    private void initTab(){
		tabHost = getTabHost();
		// Clearing first means a repeat call cannot leave duplicate tabs behind.
		tabHost.clearAllTabs();
		Intent intent = new Intent(this, MsgQingjiaReceiveInfoActivity.class);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// Each tab gets its own inflated indicator, because one view cannot be attached to two
		// parents.
		TextView tv = (TextView) layoutInflater.inflate(R.layout.tabheader, null);
		tv.setText("老师回复");
		// The tags "receive" and "send" become the tabId values passed to onTabChanged, and
		// "receive" is index 0, the tab selected below.
		TabHost.TabSpec spec = tabHost.newTabSpec("receive").setIndicator(tv).setContent(intent);
		tabHost.addTab(spec);
		intent = new Intent(this, MsgQingjiaSendInfoActivity.class);
		tv = (TextView) layoutInflater.inflate(R.layout.tabheader, null);
		tv.setText("请假");
		spec = tabHost.newTabSpec("send").setIndicator(tv).setContent(intent);
		tabHost.addTab(spec);
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabId) {
				
			}});

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Children start activities through getParent().startActivityForResult, so the result
		// lands on this host rather than on the child. For example, a detail screen opened from
		// the receive tab comes back here and is forwarded to its onTabActivityResult.
		Activity activity = getLocalActivityManager().getCurrentActivity();
		if (activity instanceof TabOnActivityResultListener) {
			((TabOnActivityResultListener) activity).onTabActivityResult(requestCode, resultCode, data);
		}
	}
	/**
	 * 回调接口
	 */
	public interface TabOnActivityResultListener extends Serializable{
		/**
		 * Receives the unchanged request code, result code and data from the host's
		 * onActivityResult.
		 */
		void onTabActivityResult(int requestCode, int resultCode, Intent data);
	}
	/**
	 * 根据Activity Tab View 获取其对应的Activity
	 */
	public Activity getActivityByView(View view){
		Activity activity = null;
		if (Build.VERSION.SDK_INT>=24){
			//Android 7.0及以上时，view的Context为DecorContext，需通过反射从mPhoneWindow获取Activity
			if (view.getContext().getClass().getName().contains("com.android.internal.policy.DecorContext")){
				try{
					Field field2 = view.getContext().getClass().getDeclaredField("mPhoneWindow");
					field2.setAccessible(true);
					Object obj2 = field2.get(view.getContext());
					// The window object's getContext is called reflectively, and its return value
					// is cast to the owning Activity.
					Method m1 = obj2.getClass().getMethod("getContext");
					activity = (Activity)m1.invoke(obj2);
				}catch (Exception e){
					// On any reflection failure the exception is printed and the method returns
					// null.
					e.printStackTrace();
				}
			}else if (view.getContext() instanceof Activity){
				activity = (Activity)view.getContext();
			}
		}else{
			// Below API 24 this assumes the view's context is the Activity itself.
			activity = (Activity)view.getContext();
		}
		return activity;
	}
}
