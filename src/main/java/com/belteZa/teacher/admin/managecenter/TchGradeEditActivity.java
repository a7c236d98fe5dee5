/*
 * Renames an existing grade. It reads the grade id and current name from the launching intent and
 * pre-fills the name field. On submit it posts the id and the trimmed new name with the
 * "editGrade" action. It hides the keyboard on background touches and returns
 * TchGradesActivity.RESULT_CODE_REFRESH so the list reloads after this screen closes.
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

public class TchGradeEditActivity extends WaitDialogActivity {
	private String id;
	private EditText name;
	private Button submit;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_gradeedit);		
		// Filled by the row click in TchGradesActivity and sent unchanged with every edit request.
		id=getIntent().getStringExtra("id");
		LinearLayout mainlayout=(LinearLayout)findViewById(R.id.mainlayout);
		mainlayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				// Returning false lets the touch go on to the layout's own handling after the
				// keyboard is hidden.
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
				TchGradeEditActivity.this.onBackPressed();
			}
		});
		name=(EditText)findViewById(R.id.name);
		// Pre-filled from the "name" extra, so submitting without changes sends the current name
		// back.
		name.setText(getIntent().getStringExtra("name"));
		submit=(Button)findViewById(R.id.submit);
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				editGrade();
			}
		});
	}
	
	private void editGrade(){
		final String nameS=name.getText().toString().trim();
		// A blank or whitespace-only entry such as "   " trims to length 0 and stops here with a
		// toast, before any result code is set.
		if(nameS.length()<1){
			showShortToast("请输入年级名称");
			return;
		}
		// Set before sending, so the list reloads on return whether or not the server accepted the
		// edit.
		setResult(TchGradesActivity.RESULT_CODE_REFRESH);
		Map<String, String> paramsMap=((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "editGrade");
		paramsMap.put("id", id);
		paramsMap.put("name", nameS);
		new GKHttp(this).requestReJSONObjectAsync("https://www.school-portal.example/app/teacher/teacher.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>() {		
			@Override
			public void onHttpReturn(JSONObject result) {
				if(result==null){
					showShortToast(R.string.toast_http_fail2);
				}else if(HttpReturnJsonUtil.isSuccess(result)){
					showShortToast("年级修改成功");
					finish();
				}else{
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}				
			}
		});				
	}
}
