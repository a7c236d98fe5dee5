/*
 * Collects a new teacher's details from a form, checks them locally and sends them to the server
 * as an addTeacher request. In onCreate, touches on the background hide the soft keyboard, the two
 * gender rows set the shared gender field and swap their check icons, and the submit button calls
 * addTeacher. addTeacher reads and trims each field and stops with a toast on the first failed
 * check. It then posts the values along with the application's token parameters, and closes the
 * screen once the server reports success.
 */
package com.belteZa.teacher.admin.managecenter;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

/** 教师信息之新建 */
public class TchTeacherAddActivity extends WaitDialogActivity
{
	private EditText loginName;
	private EditText loginPwd;
	private EditText name;
	private EditText no;
	private EditText mobile;
	private EditText tel;
	private EditText nationality;
	private EditText email;
	private EditText address;

	/**
	 * Sex code sent to the server, "1" or "2"; it starts at "1" and changes only when a gender row
	 * is tapped.
	 */
	private String gender = "1";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.t_teacheradd);

		LinearLayout mainlayout = (LinearLayout) findViewById(R.id.mainlayout);
		// Returning false leaves the touch unconsumed, so the layout's children still get it after
		// the keyboard is hidden.
		mainlayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});

		ScrollView scrolllayout = (ScrollView) findViewById(R.id.scrolllayout);
		scrolllayout.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});

		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("教师信息");
		headtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		loginName = (EditText) findViewById(R.id.loginName);
		loginPwd = (EditText) findViewById(R.id.loginPwd);
		name = (EditText) findViewById(R.id.name);
		no = (EditText) findViewById(R.id.no);

		final ImageView iconMale = (ImageView) findViewById(R.id.iconMale);
		final ImageView iconFemale = (ImageView) findViewById(R.id.iconFemale);

		LinearLayout genderMale = (LinearLayout) findViewById(R.id.genderMale);
		// Each gender row hides the keyboard, records its code and marks its own icon chosen and
		// the other unchosen, so exactly one icon shows as chosen after any tap.
		genderMale.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				gender = "1";
				iconMale.setImageResource(R.drawable.choose_y);
				iconFemale.setImageResource(R.drawable.choose_n);
			}
		});
		LinearLayout genderFemale = (LinearLayout) findViewById(R.id.genderFemale);
		genderFemale.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				gender = "2";
				iconMale.setImageResource(R.drawable.choose_n);
				iconFemale.setImageResource(R.drawable.choose_y);
			}
		});
		mobile = (EditText) findViewById(R.id.mobile);
		tel = (EditText) findViewById(R.id.tel);
		nationality = (EditText) findViewById(R.id.nationality);
		email = (EditText) findViewById(R.id.email);
		address = (EditText) findViewById(R.id.address);

		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addTeacher();
			}
		});
	}

	private void addTeacher()
	{
		// Login name, password and name are required; because of trim, input of only spaces counts
		// as empty and stops with a toast.
		String loginNameS = loginName.getText().toString().trim();
		if (loginNameS.length() < 1)
		{
			showShortToast("请输入用户名");
			return;
		}
		String loginPwdS = loginPwd.getText().toString().trim();
		if (loginPwdS.length() < 1)
		{
			showShortToast("请输入密码");
			return;
		}
		String nameS = name.getText().toString().trim();
		if (nameS.length() < 1)
		{
			showShortToast("请输入姓名");
			return;
		}
		// The number field is optional and is sent as typed, even when empty.
		String noS = no.getText().toString().trim();
		
		String mobileS = mobile.getText().toString().trim();
		// Mobile is optional. When given, matches() needs the whole string to fit a 1, then a
		// digit 3 to 9, then nine digits. For example, 13812345678 passes, 12812345678 fails on
		// its second digit, and 1381234567 fails for having only ten digits.
		if (mobileS.length() > 0)
		{
			final String telRegex = "[1][3-9]\\d{9}";
			if (!mobileS.matches(telRegex))
			{
				showShortToast("请输入有效的11位手机号码");
				return;
			}
		}
		// The remaining fields are not checked; empty strings are sent as they are.
		String telS = tel.getText().toString().trim();
		String nationalityS = nationality.getText().toString().trim();
		String emailS = email.getText().toString().trim();
		String addressS = address.getText().toString().trim();
		// The refresh result code is set before the request, so it is already in place whenever
		// this activity finishes, including a back press after a failed request.
		setResult(TchTeachersActivity.RESULT_CODE_REFRESH);

		ABDApplication app = (ABDApplication) getApplication();
		// Starts from the application's token parameters; s selects the server action and the
		// other keys carry the form values.
		Map<String, String> paramsMap = app.getJsonTokenMap(this);
		paramsMap.put("s", "addTeacher");
		paramsMap.put("name", nameS);
		paramsMap.put("no", noS);
		paramsMap.put("email", emailS);
		paramsMap.put("mobile", mobileS);
		paramsMap.put("nationality", nationalityS);
		paramsMap.put("sex", gender);
		paramsMap.put("address", addressS);
		paramsMap.put("tel", telS);
		paramsMap.put("loginName", loginNameS);
		paramsMap.put("loginPwd", loginPwdS);
		new GKHttp(TchTeacherAddActivity.this).requestReJSONObjectAsync(
				"https://www.campus-service.example/app/teacher/teacher.app",
				false, 1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>()
				{
					@Override
					public void onHttpReturn(JSONObject result)
					{
						// A null result means no usable reply; the form stays open with its values
						// so the user can submit again.
						if (result == null)
						{
							showShortToast(R.string.toast_http_fail2);
							return;
						}

						// Only a success reply closes the screen; otherwise the server's error
						// message is shown and the entered values stay for correction.
						if (HttpReturnJsonUtil.isSuccess(result))
						{
							showShortToast("教师添加成功");
							finish();
						}
						else
						{
							showShortToast(HttpReturnJsonUtil
									.getErrorMsg(result));
							return;
						}
					}
				});

	}
}
