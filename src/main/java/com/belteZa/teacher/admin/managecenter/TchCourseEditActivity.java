/*
 * Edits the name of the course whose id comes in the launching Intent, prefilling the field from
 * the "name" extra, and sends s=editCourse with that id and the trimmed name. It follows the add
 * form: empty names are rejected locally, the refresh result code from TchCoursesActivity is set
 * before the request, and only a success reply closes the screen.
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

public class TchCourseEditActivity extends WaitDialogActivity {
	
	private EditText name;
	private Button submit;
	private String id;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_courseedit);
		
		// Id of the course being edited, read once here and sent unchanged with every submit.
		id = getIntent().getStringExtra("id");
		
		((LinearLayout) findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touch down outside the field hides the keyboard; returning false lets the event
				// continue to the views.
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
		// Prefills the field with the current name that the launcher passed under "name".
		name.setText(getIntent().getStringExtra("name"));
		
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editCourse();
			}
		});
	}
	
	
	private void editCourse() {
		final String nameS = name.getText().toString().trim();
		// The input is trimmed first, so a name made only of spaces is rejected locally without a
		// request.
		if (nameS.length() < 1) {
			showShortToast("请输入课程名称");
			return;
		}
		// Set before sending, so the caller receives the refresh code when this screen closes,
		// whether or not the server accepted the change.
		setResult(TchCoursesActivity.RESULT_CODE_REFRESH);
		Map<String, String> paramsMap = ((ABDApplication) getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "editCourse");
		paramsMap.put("id", id);
		paramsMap.put("name", nameS);
		
		new GKHttp(this).requestReJSONObjectAsync(
				"https://www.school-app.example/app/teacher/teacher.app", false, 1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject result) {
						if (result == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {//正确
							// The screen closes only on success; on failure the edited text stays
							// in place for another try.
							showShortToast("课程修改成功");
							finish();
						} else {
							showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
						}
					}
				});
	}
	
	
	
}
