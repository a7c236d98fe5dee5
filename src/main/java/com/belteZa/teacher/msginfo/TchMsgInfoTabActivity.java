/*
 * Hosts three tabs, each backed by its own activity started by intent: received messages, sent
 * messages and received notices. An activity result reaching this host is passed on to the current
 * tab's activity if it implements TabOnActivityResultListener. A helper resolves the Activity
 * behind a view.
 */
package com.belteZa.teacher.msginfo;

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

/**
 * Activity告知信息列表
 * 可以切换查看收到信息、已发信息和收到通知
 *
 */

public class TchMsgInfoTabActivity extends WaitDialogTabActivity {

	private TabHost tabHost;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_msginfotab);
		
		initTab();
	}
	
	/**
	 * clearAllTabs runs first so a repeated call does not duplicate tabs. The tags are "receive",
	 * "send" and "notice" at indices 0, 1 and 2, and tab 0 is selected; the change listener does
	 * nothing.
	 */
	private void initTab(){

		tabHost = this.getTabHost();
		tabHost.clearAllTabs();

		Intent it1 = new Intent(this,TchMsgReceiveInfoActivity.class);
		
        LayoutInflater inflater = LayoutInflater.from(this);
		
        TextView tv1 = (TextView) inflater.inflate(R.layout.t_tabheader, null);
        tv1.setText("收到信息");
		TabHost.TabSpec spec = tabHost.newTabSpec("receive")
			          .setIndicator(tv1)
			          .setContent(it1);
		
		tabHost.addTab(spec);
		
		Intent it2 = new Intent(this,TchMsgSendInfoActivity.class);
        TextView tv2 = (TextView) inflater.inflate(R.layout.t_tabheader, null);
        tv2.setText("已发信息");
		spec = tabHost.newTabSpec("send")
		          .setIndicator(tv2)
		          .setContent(it2);
		tabHost.addTab(spec);
		
		
		Intent it0 = new Intent(this,TchNoticeMsgReceiveInfoActivity.class);
        TextView tv0 = (TextView) inflater.inflate(R.layout.t_tabheader, null);
		tv0.setText("收到通知");
		spec = tabHost.newTabSpec("notice")
		          .setIndicator(tv0)
		          .setContent(it0);
		tabHost.addTab(spec);
		
		tabHost.setCurrentTab(0);
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){

			@Override
			public void onTabChanged(String arg0) {
			}
			
		});
	}
	
    /**
     * Implemented by tab activities that want results delivered to the host.
     */
    public static abstract interface TabOnActivityResultListener extends Serializable{   
	    public abstract void onTabActivityResult(int requestCode, int resultCode, Intent data);   
    }   


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {   

	    // Only the tab activity currently shown gets the result; the other tabs get nothing, and
	    // super is called either way.
	    Activity subActivity = this.getLocalActivityManager().getCurrentActivity();   
	    if(subActivity instanceof TabOnActivityResultListener){   
	    	TabOnActivityResultListener listener = (TabOnActivityResultListener)subActivity;   
	    	listener.onTabActivityResult(requestCode, resultCode, data);   
	    }   
	    super.onActivityResult(requestCode, resultCode, data);   
	}   
    
    /**
     * From API 24, a view's context may be a DecorContext rather than an Activity. Reflection then
     * reads its mPhoneWindow field and calls getContext on it to reach the Activity; any
     * reflection failure prints a stack trace and returns null. Other non-Activity contexts on 24
     * or later also give null, while below 24 the context is cast directly and throws
     * ClassCastException if it is not an Activity.
     */
    public Activity getActivityByView(View view) {     
    	        Activity result = null;     
    	        if(Build.VERSION.SDK_INT >= 24) {     
    	            // Android N 做一下兼容     
    	           if(view.getContext().getClass().getName().contains("com.android.internal.policy.DecorContext")) {     
    	                try {     
    	                    Field field = view.getContext().getClass().getDeclaredField("mPhoneWindow");     
    	                    field.setAccessible(true);     
    	                    Object obj = field.get(view.getContext());     
    	                  Method m1 = obj.getClass().getMethod("getContext");     
    	                    result = (Activity) m1.invoke(obj);     
    	               } catch (Exception e) {     
    	                   e.printStackTrace();     
    	                }     
    	            } else if(view.getContext() instanceof Activity) {     
    	                result = (Activity) view.getContext();     
    	            }     
    	        } else {     
    	            result = (Activity) view.getContext();     
    	        }     
    	        return result;     
    	    }     
	
	public void onBackPressed(){
		// Back presses go to the parent activity, which must exist since getParent is null for an
		// activity that is not embedded.
		getParent().onBackPressed();	
	}
}
