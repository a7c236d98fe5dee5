/*
 * Lets a user request a password reset: the screen collects a login name and a guardian phone,
 * trims both and requires each to be non-empty, then sends them as the "loginName" and "guardian"
 * parameters through GKHttp's asynchronous XML request. The reply callback parses the XML string
 * with DOM and reads the first "code" element. On "200" it shows the first "pwd" element's text in
 * the result view; any other code, or any parse or lookup exception, ends in a toast instead.
 */
package com.belteZa.login;

import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class PasswdResetActivity extends WaitDialogActivity {
	private EditText usercodeET, phoneET;
	private TextView resultTV;
	private Button submitB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passwdreset);

		((LinearLayout) findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener() {
			// On ACTION_DOWN anywhere on the main layout the soft keyboard is hidden; returning
			// false leaves the touch unconsumed, so other handling still runs.
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});

		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("重置密码");

		usercodeET = (EditText) findViewById(R.id.userCode);
		// A "usercode" extra from the launching intent pre-fills the login field; when it is
		// absent the field keeps whatever the layout gives it.
		String userCodeT = getIntent().getStringExtra("usercode");
		if (userCodeT != null) {
			usercodeET.setText(userCodeT);
			CharSequence text = usercodeET.getText();
			// Moves the cursor to the end of the pre-filled text, so a 6-character code gets
			// selection index 6; this only happens when the text is Spannable.
			if (text instanceof Spannable) {
				Spannable spanText = (Spannable) text;
				Selection.setSelection(spanText, text.length());
			}
		}

		phoneET = (EditText) findViewById(R.id.phone);
		resultTV = (TextView) findViewById(R.id.result);

		submitB = (Button) findViewById(R.id.submit);
		submitB.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				String usercode = usercodeET.getText().toString().trim();
				if (usercode.length() < 1) {
					showShortToast("请输入家长手机号");
					return;
				}

				String phone = phoneET.getText().toString().trim();
				if (phone.length() < 1) {
					showShortToast("请输入监护人手机");
					return;
				}

				// Clears the previous reply's text before the new request, so an earlier result
				// does not stay on screen while this one runs.
				resultTV.setText("");
				resetPasswd(usercode, phone);
			}
		});

	}

	/*
	 * 忘记密码，重置密码：loginName and guardian; the reply is XML with code and pwd
	 */
	private void resetPasswd(String usercode, String phone) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("loginName", usercode);
		paramsMap.put("guardian", phone);

		new GKHttp(this).requestReXMLStringAsync("https://www.pwdreset.example:12346/resetpwd", false, 1, paramsMap, new GKHttp.AsyncCallBack<String>() {
			public void onHttpReturn(String result) {
				// A null result is treated as a failed request, and parsing is skipped.
				if (result == null) {
					showShortToast(R.string.toast_http_fail2);
					return;
				}

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// With this off, entity references stay as reference nodes instead of being
				// replaced by their text.
				factory.setExpandEntityReferences(false);
				try {
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document dom = builder.parse(new InputSource(new StringReader(result)));
					// item(0) and getFirstChild() expect a "code" element with a text child; if
					// either is missing, the NullPointerException goes to the catch below, the
					// same as a parse error.
					String code = dom.getElementsByTagName("code").item(0).getFirstChild().getNodeValue().trim();
					if ("200".equals(code)) {
						// Unlike the code, the pwd text is shown untrimmed.
						String newpwd = dom.getElementsByTagName("pwd").item(0).getFirstChild().getNodeValue();
						resultTV.setText("您的新密码为：" + newpwd);

					} else {
						showShortToast("输入资料不匹配");
					}
				} catch (Exception e) {
					showShortToast("密码重置失败");
				}
			}
		});
	}

}
