/*
 * Changes a user's password. The form takes the login name, which can be prefilled from a
 * "usercode" extra, the current password, and the new password typed twice. The submit handler
 * checks these locally and only then calls modifyPasswd. That method posts a changePasswd request
 * through GKHttp, and its callback handles three outcomes: no response, success, or a server error
 * message.
 */
package com.belteZa.login;

import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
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

public class PasswdModifyActivity extends WaitDialogActivity {
	private EditText usercodeET, oldpasswdET, newpasswdET, newpasswdrepeatET;
	private Button submitB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passwdmodify);

		((LinearLayout) findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener() {
			// Returning false leaves the touch unconsumed; the handler only hides the keyboard on
			// a press on the background layout.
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
		headtitle.setText("修改密码");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

		usercodeET = (EditText) findViewById(R.id.userCode);
		String userCodeT = getIntent().getStringExtra("usercode");
		// When the extra is present the text is filled in and the cursor moved to its end;
		// otherwise the field stays empty.
		if (userCodeT != null) {
			usercodeET.setText(userCodeT);
			CharSequence text = usercodeET.getText();
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
		}

		oldpasswdET = (EditText) findViewById(R.id.oldpasswd);
		newpasswdET = (EditText) findViewById(R.id.newpasswd);
		newpasswdrepeatET = (EditText) findViewById(R.id.newpasswdrepeat);

		submitB = (Button) findViewById(R.id.submit);
		submitB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only the login name is trimmed; passwords are checked and sent exactly as typed,
				// so surrounding spaces count.
				String usercode = usercodeET.getText().toString().trim();
				// Checks run in form order and the first failure stops the submit, e.g. name and
				// old password filled but new password empty shows only the new-password prompt
				// and sends nothing.
				if (usercode.length() < 1) {
					showShortToast("请输入家长手机号");
					return;
				}

				String oldpasswd = oldpasswdET.getText().toString();
				if (oldpasswd.length() < 1) {
					showShortToast("请输入当前密码");
					return;
				}

				String newpasswd = newpasswdET.getText().toString();
				if (newpasswd.length() < 1) {
					showShortToast("请输入新密码");
					return;
				}

				String newpasswdrepeat = newpasswdrepeatET.getText().toString();
				if (newpasswdrepeat.length() < 1) {
					showShortToast("请输入确认新密码");
					return;
				}

				// Exact, case-sensitive comparison: "abc" and "abc " do not match.
				if (!newpasswd.equals(newpasswdrepeat)) {
					showShortToast("新密码和确认新密码不一致");
					return;
				}

				modifyPasswd(usercode, oldpasswd, newpasswd);
			}
		});

	}

	/*
	 * 修改密码：s=changePasswd with loginName, loginPwd and newPwd
	 */
	private void modifyPasswd(String usercode, String oldPasswd, String newPasswd) {
		// Besides the three form values, every request carries fixed "s" and "j" entries; "s"
		// names the server action.
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("s", "changePasswd");
		paramsMap.put("j", "j");
		paramsMap.put("loginName", usercode);
		paramsMap.put("loginPwd", oldPasswd);
		paramsMap.put("newPwd", newPasswd);

		new GKHttp(this).requestReJSONObjectAsync("https://www.parentapp.example/app/parent/parent.app", false, 1, paramsMap, new GKHttp.AsyncCallBack<JSONObject>() {
			public void onHttpReturn(JSONObject result) {
				// A null result is reported with the generic HTTP-failure string resource, and the
				// form is kept for another try.
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
					return;
				}

				// HttpReturnJsonUtil decides success from the JSON body; on success the screen
				// closes and returns to whatever opened it.
				if (HttpReturnJsonUtil.isSuccess(result)) {
					showShortToast("密码修改成功");
					finish();
					return;
				}

				// For any other reply the server's own message is shown, and the entered values
				// stay in place.
				showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
			}
		});

	}

}
