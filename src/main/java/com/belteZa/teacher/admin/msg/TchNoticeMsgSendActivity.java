/*
 * Lets a teacher write a titled notice and submit it to the server. onCreate hides the
 * message-type, recipient and image sections of the t_msgsend layout and keeps the title section.
 * It also makes touches on the outer layout and the scroll view dismiss the keyboard, and wires
 * the submit button to sendMsg. sendMsg checks both trimmed fields, posts them with the
 * "addSchoolNotice" action, and reports the outcome by toast, clearing the fields only on success.
 */
package com.belteZa.teacher.admin.msg;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONObject;

public class TchNoticeMsgSendActivity extends WaitDialogActivity {
	
	/**
	 * Title and body inputs, read by sendMsg and cleared after a successful send.
	 */
	private EditText msgtitle=null,msgcontent=null;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.t_msgsend);
        
        //外层layout
        ((LinearLayout)findViewById(R.id.mainlayout)).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN hides the keyboard, so this runs once per gesture; returning
				// false leaves the event unconsumed so the view still scrolls and handles clicks.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				}
				return false;
			}
		});
        
      //外层scrollview
        ((ScrollView)findViewById(R.id.scrolllayout)).setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Repeated for the scroll view, so touches on the scrolled content also close the
				// keyboard.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
					imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				}
				return false;
			}
		});
        
        //----------------------初始化组件--------------------------------
        TextView headtitle=(TextView)findViewById(R.id.headtitle);
        headtitle.setText("老师通知");
        headtitle.setGravity(Gravity.LEFT|Gravity.CENTER);
        ImageView headback=(ImageView)findViewById(R.id.headback);headback.setVisibility(View.VISIBLE);
    	headback.setOnClickListener(new OnClickListener() {		
    		@Override
    		public void onClick(View v) {
    			onBackPressed();	
    		}
    	});
    	
    	msgtitle=(EditText)findViewById(R.id.msgtitle);
    	msgcontent=(EditText)findViewById(R.id.msgcontent);
    	
    	((LinearLayout)findViewById(R.id.msgtypeLL)).setVisibility(View.GONE);
    	((LinearLayout)findViewById(R.id.msgtoLL)).setVisibility(View.GONE);
    	((LinearLayout)findViewById(R.id.msgtitleLL)).setVisibility(View.VISIBLE);
    	// Together with the lines above, this reduces the layout to the title and content fields
    	// plus the submit button.
    	findViewById(R.id.imgLL).setVisibility(View.GONE);
    	
    	((Button)findViewById(R.id.submit)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMsg();
			}
		});
    }
    
    /**
	 * 发送信息
	 */
	private void sendMsg(){
		// Both values are trimmed, so input of only spaces counts as empty and is rejected; the
		// title is checked first, so only the first missing field gets a toast.
		String msgtitleS=msgtitle.getText().toString().trim();
		String msgcontentS=msgcontent.getText().toString().trim();
		if(msgtitleS.length()<1){
			showShortToast("请输入发送标题");
		}else if(msgcontentS.length()<1){
			showShortToast("请输入发送内容");
		}else{
			// The token map from the application supplies the base parameters; "s" selects the
			// server action, and title and content carry the trimmed text.
			Map<String,String> paramsMap=((ABDApplication)getApplication()).getJsonTokenMap(TchNoticeMsgSendActivity.this);
			paramsMap.put("s", "addSchoolNotice");
			paramsMap.put("title", msgtitleS);paramsMap.put("content", msgcontentS);
			new GKHttp(this).requestReJSONObjectAsync("https://www.homeschool.example/app/teacher/teacher.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>(){
				@Override
				public void onHttpReturn(JSONObject result) {
					// A null result gets a generic string resource, while a reply that is not a
					// success shows the error message taken from that reply.
					if(result==null){//	网络等原因
						showShortToast(R.string.toast_http_fail2);
					}else{
						if(HttpReturnJsonUtil.isSuccess(result)){
							showShortToast("通知发送成功");
							// The fields are cleared only on success, so after any failure the
							// user can resubmit without retyping.
							msgtitle.setText("");msgcontent.setText("");
						}else{
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				}
			});
		}
	}
}
