/*
 * Collects a new student and parent from a form and posts them to the teacher service as an
 * addStudent request. onCreate wires the views: the gender options set gender, a date picker built
 * on first use fills birthday along with mYear, mMonth and mDay, and the class picker reads the
 * application's class list into className and selectedBanjiId. addContact checks the fields in
 * screen order and stops with a toast at the first failure, then sends the request. On success it
 * returns the new id and parent details with TchContactsActivity.RESULT_CODE_REFRESH and finishes.
 */
package com.belteZa.teacher.contact;

import android.content.Context;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.teacher.constant.TchHttpConstant;
import com.belteZa.teacher.widget.TchBanjiListBoxDialog;
import com.belteZa.teacher.widget.TchContactSelectDateView;
import com.belteZa.teacher.widget.TchContactSelectTextView;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.time.DatePickerDialog;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TchContactAddActivity extends WaitDialogActivity {
	
	private EditText parentName;
	private EditText parentPhone;
	private EditText name;
	/**
	 * Gender code sent to the server: "1" from the male option and "2" from the female option; it
	 * starts as "1".
	 */
	private String gender = "1";
	private TchContactSelectDateView birthday;
	private EditText number;
	private TchContactSelectTextView className;
	private TchBanjiListBoxDialog banjiList;
	/**
	 * Id of the chosen class, taken from element 0 of a class entry; it stays null if the class
	 * list is empty and is sent unchecked.
	 */
	private String selectedBanjiId = null;
	private Button submit;
	
	/**
	 * These hold Calendar values, so mMonth is 0-based; they start as today, and addContact sends
	 * them rather than the birthday view's text.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	
	private DatePickerDialog datePickerDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.t_contactadd);
		
		((LinearLayout) findViewById(R.id.mainlayout)).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        // Returns false so the touch still reaches scrolling and child views; the keyboard
		        // is hidden only on the initial press.
		        if(event.getAction() == MotionEvent.ACTION_DOWN){
		        	//强制隐藏键盘 
		            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow( v.getWindowToken(),0);
		        }
		        return false ;
			}
		});
		
		((ScrollView) findViewById(R.id.scrolllayout)).setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
		        if(event.getAction() == MotionEvent.ACTION_DOWN){
		        	//强制隐藏键盘 
		            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow( v.getWindowToken(),0);
		        }
		        return false ;
			}
		});
		
		//顶端标题
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("通讯录");
		headtitle.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		
		//顶端返回按钮
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE); 
		headback.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		parentName = (EditText) findViewById(R.id.parentName);
		parentPhone = (EditText) findViewById(R.id.parentPhone);
		name = (EditText) findViewById(R.id.name);
		
		final ImageView iconMale = (ImageView) findViewById(R.id.iconMale);
		final ImageView iconFemale = (ImageView) findViewById(R.id.iconFemale);
		
		((LinearLayout) findViewById(R.id.genderMale)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//强制隐藏键盘 
	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow( v.getWindowToken(),0);
	            gender = "1";
	            iconMale.setImageResource(R.drawable.choose_y);
	            iconFemale.setImageResource(R.drawable.choose_n);
			}
		});
		
		((LinearLayout) findViewById(R.id.genderFemale)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//强制隐藏键盘 
	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow( v.getWindowToken(),0);
	            gender = "2";
	            iconMale.setImageResource(R.drawable.choose_n);
	            iconFemale.setImageResource(R.drawable.choose_y);
			}
		});
		
		birthday = (TchContactSelectDateView) findViewById(R.id.birthday);
		birthday.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
		        // Built on the first click and reused afterwards; each showing starts from the
		        // last chosen date.
		        if (datePickerDialog == null) {
		        	datePickerDialog = new DatePickerDialog(TchContactAddActivity.this, new DatePickerDialog.DateTimeChosenListener(){
						@Override
						public void onDateTimeChosen(int year, int monthOfYear,
								int dayOfMonth, int hour, int minute) {
							mYear = year;
		                    mMonth = monthOfYear;
		                    mDay = dayOfMonth;
		                    // The month index is shifted by one and single digits are padded, so
		                    // month index 2 and day 5 show as 03月 and 05日.
		                    birthday.setText(new StringBuilder().append(mYear)
		  				          .append("年").append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
		  				              .append("月").append((mDay < 10) ? "0" + mDay : mDay).append("日"));
							
						}
		            });
		        }
		        datePickerDialog.updateDateTime(mYear, mMonth,
		        		mDay, 4, 5);
		        datePickerDialog.show();
			}
		});
		// Today's date seeds the picker and is also what gets sent if the user never picks a date.
		Calendar c=Calendar.getInstance();
    	mYear=c.get(Calendar.YEAR);
    	mMonth=c.get(Calendar.MONTH);
    	mDay=c.get(Calendar.DAY_OF_MONTH);
		
		number = (EditText) findViewById(R.id.number);
		className = (TchContactSelectTextView) findViewById(R.id.className);
		className.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//强制隐藏键盘 
	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow( v.getWindowToken(),0);
	            
	            // Each entry holds an id at index 0 and a display name at index 1; an empty list
	            // means the user heads no class, so only a toast is shown.
	            List<String[]> mBanji = ((ABDApplication) getApplication()).getMbanji();
	            if (mBanji.size() == 0) {
	            	showShortToast("您不是班主任");
	            } else {
	            	if (banjiList == null) {
	            		banjiList = new TchBanjiListBoxDialog(TchContactAddActivity.this, new TchBanjiListBoxDialog.OnDataSelectListener(){
	            			@Override
	            			public void onDataSelect(String[] selectedData) {
	            				className.setText(selectedData[1]);
		            			selectedBanjiId = selectedData[0];
	            			}
		            	}, mBanji);
	            	} else {
	            		// Loads the current list into the reused dialog before showing it.
	            		banjiList.setTextList(mBanji);
	            	}
	            	banjiList.show();
	            }
			}
		});
		// Preselects the first class, so a class id is set even if the picker is never opened.
		List<String[]> mBanji = ((ABDApplication) getApplication()).getMbanji();
		if (mBanji.size() > 0) {
			className.setText(mBanji.get(0)[1]);
			selectedBanjiId = mBanji.get(0)[0];
		}
		
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				addContact();
			}
		});
			
	}
	
	private void addContact() {
		
		// The parent name is optional and is sent even when empty.
		String parentNameS = parentName.getText().toString().trim();
		
		String phone = parentPhone.getText().toString().trim();  
		if(phone.length()<1){
			showShortToast("请输入家长手机");
			return;
		}
		//验证手机号
        String telRegex = "[1][3-9]\\d{9}";//"[1]"代表第1位为数字1，"[3-9]"代表第二位可以为3～9中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
        // matches requires the whole string to fit, so only exactly 11 digits are accepted; a
        // number whose second digit is 2 is rejected.
        if (!phone.matches(telRegex)) {
        	showShortToast("请输入有效的11位手机号码");
        	return;
        } 
        
        String nameS = name.getText().toString().trim();
        
        if(nameS.length()<1){
        	showShortToast("请输入学生姓名");
			return;
        }
        
        // This only checks that the view shows some text; the value actually sent is rebuilt from
        // the date fields.
        String birthdayS = birthday.getText().toString();
        if(birthdayS.length()<1){
        	showShortToast("请输入学生生日");
			return;
        }
        
        // The value is not trimmed, so a number made only of spaces passes this check.
        String numberS = number.getText().toString();
        if(numberS.length()<1){
        	showShortToast("请输入学生学号");
			return;
        }
		
		Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "addStudent");
		paramsMap.put("parentName", parentNameS);
		paramsMap.put("parentPhone", phone);
		paramsMap.put("name", nameS);
		paramsMap.put("number", numberS);
		paramsMap.put("gender", gender);
		// Sent as year-month-day with dashes; for example, month index 8 and day 12 become 09 and
		// 12.
		paramsMap.put("birthday", new StringBuilder().append(mYear)
				          .append("-").append((mMonth + 1) < 10 ? "0" + (mMonth + 1) : (mMonth + 1))
				              .append("-").append((mDay < 10) ? "0" + mDay : mDay).toString());
		paramsMap.put("banjiId", selectedBanjiId);
		
		final GKHttp http = new GKHttp(this);
		http.requestReJSONObjectAsync(TchHttpConstant.URL, false , 1, paramsMap,
		new GKHttp.AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result is treated as a network failure, and the form stays open so the
				// user can retry.
				if (result == null) {
					// 界面提示
					TchContactAddActivity.this.showShortToast(R.string.toast_http_fail2);
				} 
				else if (HttpReturnJsonUtil.isSuccess(result)) {
					showShortToast("学生家长添加成功");
					// If id, parentName or parentPhone is missing, the exception is swallowed and
					// no result is set, but the screen still finishes.
					try {
						Intent data = new Intent();
						data.putExtra("id", result.getString("id"));
						data.putExtra("parentName", result.getString("parentName"));
						data.putExtra("parentPhone", result.getString("parentPhone"));
						setResult(TchContactsActivity.RESULT_CODE_REFRESH, data);
					} catch (Exception e) {
					}
					TchContactAddActivity.this.finish();
				}
				else {
					// Any other reply shows the server's error message and keeps the form open.
					showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
				}
			}
		});
	}

}
