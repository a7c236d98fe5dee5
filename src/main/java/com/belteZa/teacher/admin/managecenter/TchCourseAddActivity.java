/*
 * Form that sends a new course name to the teacher.app endpoint with s=addCourse and closes when
 * the server reports success. The name is trimmed and must be non-empty before anything is sent,
 * and the refresh result code from TchCoursesActivity is set before the request so the caller can
 * reload its list once this screen closes.
 */
package com.belteZa.teacher.admin.managecenter;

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

//添加课程
public class TchCourseAddActivity extends WaitDialogActivity {
	
	private EditText name;
	
	private Button submit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_courseadd);
		
		((LinearLayout) findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Hides the keyboard on touch down elsewhere in the form; returning false lets the
				// touch be handled as usual.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		((ScrollView) findViewById(R.id.scrolllayout)).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Same keyboard handling for touches on the scroll view.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		
		
		
		//标题
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("课程设置");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		
		//返回
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		name = (EditText) findViewById(R.id.name);
		
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addCourse();
			}
		});
	}
	
	
	//添加课程
	private void addCourse() {
		final String nameS = name.getText().toString().trim();
		// The input is trimmed first, so a name made only of spaces is rejected here without any
		// request.
		if (nameS.length() < 1) {
			showShortToast("请输入课程名称");
			return;
		}
		// Set before the request, so the caller gets the refresh code whenever the screen closes
		// after this point, even after a failed request or a back press before the reply.
		setResult(TchCoursesActivity.RESULT_CODE_REFRESH);
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "addCourse");
		paramsMap.put("name", nameS);
		new GKHttp(this).requestReJSONObjectAsync(
				"https://www.school-app.example/app/teacher/teacher.app", false, 1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {//正确
							// Only a success reply closes the screen; on a null or error reply the
							// form stays open with its input for another try.
							showShortToast("课程添加成功");
							finish();
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				});
	}
	
	
}
