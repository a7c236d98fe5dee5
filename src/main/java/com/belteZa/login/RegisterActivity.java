/*
 * First step of parent registration. The form takes a phone number, a display name and a password
 * typed twice, and checks them locally. register then asks the server through a checkPhone request
 * whether the phone can be used. If it can, RegisterStep2Activity opens with all three values
 * under request code 1. When that step ends with CommonLoginActivity's finish code, this screen
 * returns the same code to its own caller and closes, so the whole chain unwinds.
 */
package com.belteZa.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.HttpReturnJsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends WaitDialogActivity {
	private EditText phoneET, nameET, passwdET, passwdrepeatET;
	private Button submitB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);

		((LinearLayout) findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener() {
			// As on the other forms, a press on the background hides the keyboard without
			// consuming the event.
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});

		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("家长注册");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		phoneET = (EditText) findViewById(R.id.phone);
		nameET = (EditText) findViewById(R.id.name);
		passwdET = (EditText) findViewById(R.id.passwd);
		passwdrepeatET = (EditText) findViewById(R.id.passwdrepeat);

		submitB = (Button) findViewById(R.id.submit);
		submitB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Phone and name are trimmed but the password is not; the values are final so the
				// HTTP callback can capture them.
				final String phone = phoneET.getText().toString().trim();
				if (phone.length() < 1) {
					showShortToast("请输入家长手机号");
					return;
				}

				final String name = nameET.getText().toString().trim();
				if (name.length() < 1) {
					showShortToast("请输入家长称呼");
					return;
				}

				final String passwd = passwdET.getText().toString();
				if (passwd.length() < 1) {
					showShortToast("请输入登录密码");
					return;
				}

				String passwdrepeat = passwdrepeatET.getText().toString();
				if (passwdrepeat.length() < 1) {
					showShortToast("请输入确认登录密码");
					return;
				}

				// Exact comparison, so a password differing only by case or a trailing space is
				// rejected here.
				if (!passwd.equals(passwdrepeat)) {
					showShortToast("登录密码和确认登录密码不一致");
					return;
				}

				register(phone, name, passwd);
			}
		});

	}

	/*
	 * 第一步：检查手机号是否注册 (s=checkPhone); on success the next step is opened
	 */
	private void register(final String phone, final String name, final String passwd) {
		// When there is no connection only a toast is shown and no request is built.
		boolean isNetwork = isNetworkConnected(this);
		if (!isNetwork) {
			showShortToast(R.string.toast_isNetwork_connected);
		} else {
			Map<String, String> paramsMap = new HashMap<String, String>();
			// Only the phone number goes to the server at this step; name and password stay on the
			// device until they are passed to step 2 as extras.
			paramsMap.put("s", "checkPhone");
			paramsMap.put("phone", phone);

			new GKHttp(this).requestReJSONObjectAsync("https://www.parentapp.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
				public void onHttpReturn(JSONObject result) {
					if (result == null) {
						showShortToast(R.string.toast_http_fail2);
						return;
					}

					// A successful check does not create the account; it only allows the next
					// screen to open.
					if (HttpReturnJsonUtil.isSuccess(result)) {
						Intent i = new Intent();
						i.setClass(RegisterActivity.this, RegisterStep2Activity.class);
						i.putExtra("phone", phone);
						i.putExtra("name", name);
						i.putExtra("passwd", passwd);
						// Request code 1 is the value matched in onActivityResult below.
						startActivityForResult(i, 1);
						return;
					}

					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request or result code is ignored and this form stays open, for example when
		// step 2 ends with a different result.
		if (requestCode == 1 && resultCode == CommonLoginActivity.RESULT_CODE_FINISH_ACTIVITY) {
			// Passing the finish code upward lets the screen that opened registration close too.
			setResult(CommonLoginActivity.RESULT_CODE_FINISH_ACTIVITY);
			finish();
		}
	}

}
