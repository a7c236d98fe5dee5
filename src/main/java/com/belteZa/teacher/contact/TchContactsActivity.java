/*
 * Shows the teacher's contact list: one row per class from both class lists, then one row per
 * student's parent, loaded from the server once and cached in the application object. After that,
 * edits arrive two ways: as results from the add and detail screens through onActivityResult, and
 * as entries in newContactInfo, which a background thread drains and hands to the UI thread. Both
 * paths end in refreshContact or deleteContact, which keep studentItemsMap, the layout and the
 * cached list in step. onDestroy stops the thread by setting finish and interrupting it.
 */
package com.belteZa.teacher.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.teacher.msgsend.TchMsgSendActivity;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class TchContactsActivity extends WaitDialogActivity {

	/**
	 * onActivityResult checks these: a child screen returns 21 with id, parentName and parentPhone
	 * to update or add a row, or 22 with id to remove one.
	 */
	public static int RESULT_CODE_REFRESH = 21;
	public static int RESULT_CODE_DELETE = 22; 
	
	private ABDApplication app;
	private LinearLayout showLayout;
	private LinearLayout newContact;
	private LinearLayout waitingLL;
	private TextView refreshTV;
	private ProgressBar waitingPB;
	private LinearLayout contactsLayout;
    /**
     * Each entry is a pair. If index 0 is "0", the entry is a delete. Any other value means add or
     * update. Index 1 is a JSON object string with "id", plus "parentName" and "parentPhone" for
     * add or update.
     */
    public BlockingQueue<String[]> newContactInfo = new LinkedBlockingQueue<String[]>();
    /**
     * Maps a student id to its row view. It stays null until the first initContactsView, and
     * onActivityResult ignores every result while it is null.
     */
    private Map<String,LinearLayout> studentItemsMap = null;
	/**
	 * Raised once per class row in initContactsView; refreshContact inserts new students at this
	 * child index, after the class rows and ahead of existing students.
	 */
	private int classEndIndex = 0;
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.t_contacts);
	    
		app = ((ABDApplication)getApplication());
	    // Publishes this instance through a static field; onDestroy clears it only if it still
	    // points here.
	    ABDApplication.tchContactsActivity=this;
	    
		waitingLL = (LinearLayout)findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout)findViewById(R.id.showLayout);
		newContact = (LinearLayout)findViewById(R.id.newContact);

		// The add-contact entry is wired only when getMbanji is non-empty; its result comes back
		// with request code 1.
		if(app.getMbanji().size() > 0)
		{
			newContact.setVisibility(View.VISIBLE);
			newContact.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent();
					i.setClass(TchContactsActivity.this,TchContactAddActivity.class);
					startActivityForResult(i,1);
				}
			});
		}
	    
		refreshTV = (TextView)findViewById(R.id.waitingFailText);
		 waitingPB = (ProgressBar)findViewById(R.id.statusWaiting);
	    //点击刷新
	    refreshTV.setText("点击屏幕　重新加载");
	    refreshTV.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				queryContacts();
			}
	    });
	    
	    contactsLayout = (LinearLayout)findViewById(R.id.contactsLayout);
	    
	    queryContacts();

	    // take() blocks until an entry arrives. Any exception, malformed JSON or a missing key
	    // included, is swallowed and the loop goes on. The interrupt from onDestroy makes take()
	    // throw, and the loop then sees finish set and ends.
	    thread = new Thread(new Runnable(){
	    	public void run() {
    			while(!finish){
					try
					{
    					final String[] info = newContactInfo.take();
		    			JSONObject jo = new JSONObject(info[1]);
		    			
		    			if("0".equals(info[0])){
		    				// 删除一个联系人
			    			final String id = jo.getString("id");
			    			// Views may only be touched on the UI thread, so the change is posted
			    			// there.
			    			runOnUiThread(new Runnable(){
			    				public void run(){
			    					deleteContact(id);
			    				}
			    			});		    				
		    			}
		    			else{
		    				// 添加或修改一个联系人;
			    			final String id = jo.getString("id");
			    			final String parentName = jo.getString("parentName");
				   			final String parentPhone = jo.getString("parentPhone");
			    			runOnUiThread(new Runnable(){
			    				public void run(){
			    					refreshContact(id,parentName,parentPhone);
			    				}
			    			});	
		    			}
		    			
					}
		    		catch(Exception e)
		    		{
		    		}
    			}
	    	}
    	});
	    thread.start();  

	}

    private Thread thread;  
	/**
	 * volatile so the worker thread sees the write made in onDestroy.
	 */
	private volatile boolean finish = false;
	
	private void queryContacts(){
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		
		// Only a null cache triggers the network request; a non-null list, even an empty one, is
		// drawn straight away.
		if(app.getStudents() == null)
		{
	    	Map<String,String> paramsMap = app.getJsonTokenMap(TchContactsActivity.this);

	    	// The comma goes in only once ids is non-empty: getMbanji ids "3","7" and getNbanji id
	    	// "9" give "3,7,9".
	    	String ids = "";
	    	for(String[] s : app.getMbanji()){
	    		if(ids.length() > 0)ids += ",";
	    		ids += s[0];
	    	}
	    	for(String[] s : app.getNbanji()){
	    		if(ids.length() > 0)ids += ",";
	    		ids += s[0];
	    	}
	    	paramsMap.put("s", "queryStudents");
	    	paramsMap.put("banjiIds", ids);
	    	
			GKHttp gkhttp = new GKHttp(TchContactsActivity.this);
			gkhttp.requestReJSONObjectAsync("https://www.school-service.example/app/teacher/teacher.app",false,0,paramsMap,new GKHttp.AsyncCallBack<JSONObject>(){
				@Override
				public void onHttpReturn(JSONObject result) {
					// A null result is treated as a failed request: the spinner hides and the
					// tap-to-reload text shows.
					if(result == null){
						waitingPB.setVisibility(View.GONE);
						refreshTV.setVisibility(View.VISIBLE);
						return ;
					}
					
					// If parsing throws, the exception is swallowed, so waitingLL and showLayout
					// both stay hidden and nothing is cached.
					if(HttpReturnJsonUtil.isSuccess(result)){
						waitingLL.setVisibility(View.GONE);
						try
						{
							List<String[]> studentsList = new ArrayList<String[]>();
							JSONArray students = result.getJSONArray("students");
							int l = students.length();
							for(int i=0; i<l; i++){
								JSONObject student = students.getJSONObject(i);
								String id = student.getString("id");
								String parentName = student.getString("parentName");
								String parentPhone = student.getString("parentPhone");
					    		String[] s={id,parentName,parentPhone};
					    		studentsList.add(s);						
							}
					    	// Once cached, later queryContacts calls skip the network.
					    	app.setStudents(studentsList);
							initContactsView(studentsList);
							showLayout.setVisibility(View.VISIBLE);

						}
						catch(Exception e)
						{
						}						
					}
					else{
						waitingPB.setVisibility(View.GONE);
						refreshTV.setVisibility(View.VISIBLE);
					}
				}
			});					
		}
		else{
			waitingLL.setVisibility(View.GONE);
			initContactsView(app.getStudents());
			showLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Rebuilds the whole list and a fresh id map. Class rows open TchMsgSendActivity with totype
	 * 2, the class id and name, and msgtype -1. Student rows open TchContactInfoActivity with
	 * request code 2, whose result comes back to onActivityResult.
	 */
	private void initContactsView(final List<String[]> students){
		contactsLayout.removeAllViews();
		
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		studentItemsMap = new HashMap<String,LinearLayout>();
		
		for(final String[] s : app.getMbanji()){
			LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.t_contacts_banji_item, null);
			
			final TextView tv = (TextView) itemView.findViewById(R.id.name);
	    	tv.setText(s[1]);
	    	
			itemView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent();
					i.putExtra("totype", 2);
					i.putExtra("toname",s[1]);
					i.putExtra("toid", s[0]);
					i.putExtra("msgtype", -1);
					i.setClass(TchContactsActivity.this,TchMsgSendActivity.class);
					startActivity(i);
				}});
	    	
			contactsLayout.addView(itemView);
			classEndIndex++;
		}
		
		for(final String[] s : app.getNbanji()){
			LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.t_contacts_banji_item, null);

			final TextView tv = (TextView) itemView.findViewById(R.id.name);
	    	tv.setText(s[1]);
	    	
			itemView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent();
					i.putExtra("totype", 2);
					i.putExtra("toname",s[1]);
					i.putExtra("toid", s[0]);
					i.putExtra("msgtype", -1);
					i.setClass(TchContactsActivity.this,TchMsgSendActivity.class);
					startActivity(i);
				}});
			contactsLayout.addView(itemView);
			classEndIndex++;
		}
		
    	for(final String[] s : students){
    		LinearLayout itemView = (LinearLayout) layoutInflater.inflate(R.layout.t_contacts_student_item, null);
    		final String id = s[0];
    		String parentName = s[1];
    		String parentPhone = s[2];
    		
			final TextView nameTV = (TextView) itemView.findViewById(R.id.name);
	    	nameTV.setText(parentName);
	    	
			final TextView phoneTV = (TextView) itemView.findViewById(R.id.phone);
			phoneTV.setText(parentPhone);

			itemView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent();
					i.setClass(TchContactsActivity.this,TchContactInfoActivity.class);
					i.putExtra("id", id);
					startActivityForResult(i,2);
				}});
			// With duplicate ids, the later row replaces the earlier one in the map, but both stay
			// in the layout.
			studentItemsMap.put(id, itemView);
			contactsLayout.addView(itemView);
    	}
	}
	
    protected void onActivityResult(int requestCode, int resultCode,  
            Intent data) {  
    	// Both result codes expect a non-null data Intent carrying "id".
    	if(studentItemsMap == null)return;

    	if(RESULT_CODE_REFRESH == resultCode){
    		String id = data.getStringExtra("id");
    		String parentName = data.getStringExtra("parentName");
    		String parentPhone = data.getStringExtra("parentPhone");
    		refreshContact(id,parentName,parentPhone);
    	}else if(RESULT_CODE_DELETE == resultCode){
    		String id = data.getStringExtra("id");
    		deleteContact(id);
    	}
    }
    
    /**
     * Both callers run on the UI thread. A known id gets its texts and cached array updated in
     * place. An unknown id gets a new row at classEndIndex and is put first in the cache, so the
     * cache order matches the view order on the next rebuild.
     */
    private synchronized void refreshContact(final String id,String parentName,String parentPhone){
    	LinearLayout itemView = studentItemsMap.get(id);
    	if(itemView != null){
			final TextView nameTV = (TextView) itemView.findViewById(R.id.name);
	    	nameTV.setText(parentName);
	    	
			final TextView phoneTV = (TextView) itemView.findViewById(R.id.phone);
			phoneTV.setText(parentPhone);
			// A row in the map means initContactsView ran with the cached list, so getStudents is
			// set here.
			for(String[] s : app.getStudents()){
				if(id.equals(s[0])){
					s[1] = parentName;
					s[2] = parentPhone;
					break;
				}
			}
    	}else{
    		itemView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.t_contacts_student_item, null);
    		
			final TextView nameTV = (TextView) itemView.findViewById(R.id.name);
	    	nameTV.setText(parentName);
	    	
			final TextView phoneTV = (TextView) itemView.findViewById(R.id.phone);
			phoneTV.setText(parentPhone);
			
			itemView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent();
					i.setClass(TchContactsActivity.this,TchContactInfoActivity.class);
					i.putExtra("id", id);
					startActivityForResult(i,2);
				}});
			studentItemsMap.put(id, itemView);
			contactsLayout.addView(itemView,classEndIndex);
			
			app.getStudents().add(0,new String[]{id,parentName,parentPhone});
    	}
    }
    
    /**
     * An unknown id does nothing. Otherwise the row leaves the map and the layout, and the first
     * cache entry with that id is removed.
     */
    private synchronized void deleteContact(String id){
    	LinearLayout itemView = studentItemsMap.get(id);
    	if(itemView != null){
    		studentItemsMap.remove(id);
	    	contactsLayout.removeView(itemView);
	    	
	    	int l = app.getStudents().size();
	    	for(int i=0; i<l; i++){
	    		if(id.equals(app.getStudents().get(i)[0]))
	    		{
	    			app.getStudents().remove(i);
	    			// The break matters because l is not updated after the removal.
	    			break;
	    		}
	    	}
    	}
    }
    
    
    protected void onDestroy() {  
    	finish=true;
    	thread.interrupt();
	    if(ABDApplication.tchContactsActivity==this)ABDApplication.tchContactsActivity=null;
        super.onDestroy();  
    }
    
	public void onBackPressed(){
		// getParent returns null unless this activity is embedded in a parent, so this relies on
		// being hosted.
		getParent().onBackPressed();
	}
}
