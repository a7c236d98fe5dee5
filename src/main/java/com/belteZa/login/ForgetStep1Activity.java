/*
 * Handles the first step of a password reset. It collects the parent phone number, prefilled from
 * the "phone" extra, and opens ForgetStep2Activity with it under request code 1. When that step
 * reports success with CommonLoginActivity.RESULT_CODE_FINISH_ACTIVITY, this screen passes the
 * same result to its own caller and finishes, so the whole chain closes, including the login
 * screen.
 */
package com.belteZa.login;

import android.content.Context;
import android.content.Intent;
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

import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;

public class ForgetStep1Activity extends WaitDialogActivity{
	private EditText phoneET;
	private Button submitB;
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.forget_step1);
    	
    	LinearLayout layout_main=(LinearLayout)findViewById(R.id.mainlayout);
		layout_main.setOnTouchListener(new View.OnTouchListener() {
	          @Override
	          public boolean onTouch(View v, MotionEvent ev) {
	            // Tapping the background hides the keyboard; returning false lets the event
	            // continue to other handlers.
	            if(ev.getAction() == MotionEvent.ACTION_DOWN){
	              InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	              imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	            }
	            return false;
	          }
	    });
		
		TextView headtitle=(TextView)findViewById(R.id.headtitle);
		headtitle.setText("忘记密码");
		headtitle.setGravity(Gravity.LEFT|Gravity.CENTER);
		ImageView headback=(ImageView)findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		// The header back arrow behaves the same as the system back key.
		headback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
		
		phoneET=(EditText)findViewById(R.id.phone);
		String phoneOld=getIntent().getStringExtra("phone");
		if(phoneOld!=null){
			phoneET.setText(phoneOld);
			CharSequence text = phoneET.getText();          
	        // Places the cursor after the prefilled number so that editing continues at the end.
	        if (text instanceof Spannable) {
	            Spannable spanText = (Spannable)text;  
	            Selection.setSelection(spanText, text.length());  
	        }
		}
		submitB=(Button)findViewById(R.id.submit);
    	submitB.setOnClickListener(new View.OnClickListener() {// 确认按钮
            @Override
            public void onClick(View v) {
                String phone = phoneET.getText().toString().trim();
                // Only an empty entry is rejected; the trimmed text is passed on unchanged.
                if(phone.length()<1){
                	showShortToast("请输入家长手机号");
                }else{
                    Intent i = new Intent();
                    i.setClass(ForgetStep1Activity.this, ForgetStep2Activity.class);
                    i.putExtra("phone", phone);
                    // Request code 1 is what onActivityResult below checks before forwarding the
                    // finish signal.
                    startActivityForResult(i, 1);
                }
            }
        });
    }
	@Override
	protected
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == CommonLoginActivity.RESULT_CODE_FINISH_ACTIVITY) {
			// Forwarding the result code is what lets CommonLoginActivity finish as well, since it
			// started this screen with request code 1.
			setResult(CommonLoginActivity.RESULT_CODE_FINISH_ACTIVITY);
			finish();
        }
	}
}
