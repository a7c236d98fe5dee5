/*
 * Creates a grade. It checks the typed name, posts it with the "addGrade" action and closes on
 * success. Touching the background or the scroll area hides the soft keyboard. Before sending, it
 * sets TchGradesActivity.RESULT_CODE_REFRESH as its result, so the grades list reloads once this
 * screen finishes.
 */
package com.belteZa.teacher.admin.managecenter;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.Map;

import org.json.JSONObject;

public class TchGradeAddActivity extends WaitDialogActivity {
	private EditText name;
	private Button submit;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_gradeadd);		
		LinearLayout mainlayout=(LinearLayout)findViewById(R.id.mainlayout);
		mainlayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN hides the keyboard. Returning false leaves the event
				// unconsumed, so the layout and the scroll view below still handle the touch.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		ScrollView scrollLayout=(ScrollView)findViewById(R.id.scrolllayout);
		scrollLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		TextView headtitle=(TextView)findViewById(R.id.headtitle);
		headtitle.setText("年级管理");
		headtitle.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		ImageView headback=(ImageView)findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {				
				TchGradeAddActivity.this.onBackPressed();
			}
		});
		name=(EditText)findViewById(R.id.name);
		submit=(Button)findViewById(R.id.submit);
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addGrade();
			}
		});
	}
	
	private void addGrade(){
		// The name is trimmed first, so one made only of spaces counts as empty and is rejected
		// here without any request.
		final String nameS=name.getText().toString().trim();
		if(nameS.length()<1){
			showShortToast("请输入年级名称");
			return;
		}
		// This is set before the request and before its outcome is known, so even after a failed
		// add and a back press the list screen still reloads.
		setResult(TchGradesActivity.RESULT_CODE_REFRESH);
		Map<String, String> paramsMap=((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "addGrade");
		paramsMap.put("name", nameS);
		new GKHttp(this).requestReJSONObjectAsync("https://www.school-portal.example/app/teacher/teacher.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {		
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result shows a generic failure toast and a server rejection shows its
				// error message. Both keep the screen open so the user can try again.
				if(result==null){
					showShortToast(R.string.toast_http_fail2);
				}else if(HttpReturnJsonUtil.isSuccess(result)){
					showShortToast("年级添加成功");
					// finish returns to TchGradesActivity with the refresh code set above, which
					// makes it reload.
					finish();
				}else{
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}				
			}
		});				
	}
}
