/*
 * Lets the user write a school notice and send it with the sendSchoolMsg action, along with the
 * current notice flag. Submitting first checks that neither the title nor the content is empty.
 * Touching empty space on the screen hides the keyboard. The form is cleared only after the server
 * reports success.
 */
package com.belteZa.teacher.admin.msg;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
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

public class TchSchoolMsgSendActivity extends WaitDialogActivity {
	
	private LinearLayout chkLL;
	private ImageView chkIV;
	
	private EditText msgtitle;
	private EditText msgcontent;
	
	private String isNoticeMsg = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_msgsend);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainlayout);
		// Acts only on press-down and returns false, so the touch still reaches the layout and its
		// children after the keyboard is hidden.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
				InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				}
				return false;
			}
		});
		ScrollView ssLayout = (ScrollView) findViewById(R.id.scrolllayout);
		// The same keyboard dismissal applies to touches on the scroll view, and returning false
		// leaves scrolling to the view itself.
		ssLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
				InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(),0);
				}
				return false;
			}
		});
        TextView headtitle = (TextView) findViewById(R.id.headtitle);
        headtitle.setText("校园通知");
        headtitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
        ImageView headback = (ImageView) findViewById(R.id.headback);
        headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
		// The notice-flag row is hidden here, so unless it is shown again isNoticeMsg is sent as
		// its initial "0".
		chkLL = (LinearLayout)findViewById(R.id.chkLL);
		chkLL.setVisibility(View.GONE);
		chkIV = (ImageView)findViewById(R.id.chk);
		chkLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between the two flag values "0" and "1", keeping the check icon in step
				// with the value sendMsg will send.
				if("0".equals(isNoticeMsg)){
					chkIV.setImageResource(R.drawable.choose_y);
					isNoticeMsg = "1";
				}else{
					chkIV.setImageResource(R.drawable.choose_n);
					isNoticeMsg = "0";
				}
			}
		});
		msgtitle = (EditText)findViewById(R.id.msgtitle);
        msgcontent = (EditText)findViewById(R.id.msgcontent);
        
        // Only the title row stays visible; the type, recipient and image rows of the shared
        // layout are hidden on this screen.
        LinearLayout msgtypeLL = (LinearLayout) findViewById(R.id.msgtypeLL);
        msgtypeLL.setVisibility(View.GONE);
        LinearLayout msgtoLL = (LinearLayout) findViewById(R.id.msgtoLL);
        msgtoLL.setVisibility(View.GONE);
        LinearLayout msgtitleLL = (LinearLayout) findViewById(R.id.msgtitleLL);
        msgtitleLL.setVisibility(View.VISIBLE);
        View imgLL = findViewById(R.id.imgLL);
        imgLL.setVisibility(View.GONE);
        
        Button submit = (Button)findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMsg();
			}
		});
    }
    

    @SuppressWarnings("unchecked")
	private void sendMsg(){
    	// Trimming makes input of only spaces count as empty. The title is checked first, so at
    	// most one toast shows per tap.
    	String msgtitleS = msgtitle.getText().toString().trim();
    	String msgcontentS = msgcontent.getText().toString().trim();
    	if(msgtitleS.length()<1){
    		showShortToast("请输入发送标题");
    	}else if(msgcontentS.length()<1){
    		showShortToast("请输入发送内容");
    	}else{
			// getJsonTokenMap supplies the base request parameters, and the action, both texts and
			// the flag are added to them.
			Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
			paramsMap.put("s", "sendSchoolMsg");
			paramsMap.put("title", msgtitleS);
			// The content is prefixed with the same label as the screen title before it is posted,
			// while the title is sent as typed.
			paramsMap.put("content", "校园通知："+msgcontentS);
			paramsMap.put("isnoticemsg", isNoticeMsg);
			new GKHttp(this).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app",false,1,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject result) {
					// A null result means no usable response came back, which shows the generic
					// failure toast. A reply that is not a success shows the server's own error
					// text.
					if(result == null){
						showShortToast(R.string.toast_http_fail2);
					}else if(HttpReturnJsonUtil.isSuccess(result)){
						showShortToast("通知发送成功");
						// Both fields are cleared only on success, so a failed send keeps the
						// typed text for another try.
						msgtitle.setText("");
			    		msgcontent.setText("");
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			});
    	}
    	
    }
	
	
	
}
