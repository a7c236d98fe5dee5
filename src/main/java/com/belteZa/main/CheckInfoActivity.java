/*
 * Shows attendance records for a date range the user picks, limited to 31 days. onCreate sets up
 * the header, the two date fields and the search button, fills the range with the last seven days
 * ending today, and then queries at once. Both date fields share one picker dialog that is built
 * on first use. The clickDateS flag is set before the dialog opens and decides which field, and
 * which year/month/day triple, a chosen date updates. queryCheckInfo reads the range back from the
 * fields' text and sends it; on success, initCheckInfoView rebuilds the list from the reply.
 */
package com.belteZa.main;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.ShortSelectDateView;
import com.belteZa.widget.time.DatePickerDialog;
import com.belteZa.widget.time.DatePickerDialog.DateTimeChosenListener;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckInfoActivity extends WaitDialogActivity {
	private Button searchB;
	
	private LinearLayout checkInfoLayout;
	
	private ShortSelectDateView dateckS;
	private ShortSelectDateView dateckE;
	
	private DatePickerDialog datePickerDialog;
	
	/**
	 * Months are 0-based, as returned by Calendar.MONTH, and every place that displays them adds
	 * 1.
	 */
	private int mYearS, mMonthS, mDayS, mYearE, mMonthE, mDayE;
	
	/**
	 * True while the start field is being edited and false for the end field. It is read both when
	 * the dialog opens and when its listener fires.
	 */
	private boolean clickDateS = true;
	
	/**
	 * waitingLL holds the progress bar and the retry text, and showLayout holds the results.
	 * queryCheckInfo and its callback switch these four views between the loading, failed and
	 * shown states.
	 */
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private ProgressBar waitingPB;
	private TextView refreshTV;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkinfo);
		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText("考勤");
		headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);
		headback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		waitingLL = (LinearLayout) findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout) findViewById(R.id.showLayout);
		refreshTV = (TextView) findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar) findViewById(R.id.statusWaiting);
		refreshTV.setText("点击屏幕　重新加载");
		// Tapping the failure text reruns the query with the current range.
		refreshTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				queryCheckInfo();
			}
		});
		
		checkInfoLayout = (LinearLayout) findViewById(R.id.checkInfoLayout);
		
		dateckS = (ShortSelectDateView) findViewById(R.id.dateckS);
		dateckS.setTextColor(Color.parseColor("#a9a9a9"));
		dateckS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickDateS = true;
				showDateChoose();
			}
		});
		dateckE = (ShortSelectDateView) findViewById(R.id.dateckE);
		dateckE.setTextColor(Color.parseColor("#a9a9a9"));
		dateckE.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickDateS = false;
				showDateChoose();
			}
		});
		
		searchB = (Button) findViewById(R.id.search);
		searchB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				queryCheckInfo();
			}
		});
		
		Calendar c = Calendar.getInstance();
		this.mYearE = c.get(Calendar.YEAR); // 获取当前年份
		this.mMonthE = c.get(Calendar.MONTH);// 获取当前月份
		this.mDayE = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		// Month and day are zero-padded, so month index 2 and day 5 show as -03-05. queryCheckInfo
		// parses and sends this text, not the int fields.
		this.dateckE.setText(new StringBuilder().append(mYearE).append("-").
				append((mMonthE + 1) < 10 ? "0" + (mMonthE + 1) : (mMonthE + 1)).append("-").
				append((mDayE < 10) ? "0" + mDayE : mDayE));
		// Calendar is lenient, so a negative day rolls back into the previous month. On day 3 of a
		// month that follows a 28-day month, day -3 resolves to day 25 of that previous month.
		c.set(Calendar.DAY_OF_MONTH, this.mDayE-6);//起始日期为六天前
		this.mYearS = c.get(Calendar.YEAR);
		this.mMonthS = c.get(Calendar.MONTH);
		this.mDayS = c.get(Calendar.DAY_OF_MONTH);
		this.dateckS.setText(new StringBuilder().append(mYearS).append("-").
				append((mMonthS + 1) < 10 ? "0" + (mMonthS + 1) : (mMonthS + 1)).append("-").
				append((mDayS < 10) ? "0" + mDayS : mDayS));
		
		// The first query runs with the default seven-day range.
		queryCheckInfo();
	}

	private void showDateChoose() {
		// The dialog and its listener are built once and then reused. The listener checks
		// clickDateS when a date is chosen, so it follows whichever field opened the dialog last.
		if(datePickerDialog == null){
			datePickerDialog = new DatePickerDialog(this, new DateTimeChosenListener() {
				@Override
				public void onDateTimeChosen(int year, int month, int day, int hour, int minute) {
					if(clickDateS){
						mYearS = year; mMonthS = month; mDayS = day;
						dateckS.setText(new StringBuilder().append(mYearS).append("-").
								append((mMonthS + 1) < 10 ? "0" + (mMonthS + 1) : (mMonthS + 1)).append("-").
								append((mDayS < 10) ? "0" + mDayS : mDayS));
					} else {
						mYearE = year; mMonthE = month; mDayE = day;
						dateckE.setText(new StringBuilder().append(mYearE).append("-").
								append((mMonthE + 1) < 10 ? "0" + (mMonthE + 1) : (mMonthE + 1)).append("-").
								append((mDayE < 10) ? "0" + mDayE : mDayE));
					}
				}
			});
		}
		// Preloads the dialog with the stored date of the field being edited. The hour and minute
		// arguments are fixed values, and the listener ignores the hour and minute it gets back.
		if(clickDateS){
			this.datePickerDialog.updateDateTime(mYearS, mMonthS, mDayS, 4, 5);
		} else {
			this.datePickerDialog.updateDateTime(mYearE, mMonthE, mDayE, 4, 5);
		}
		this.datePickerDialog.show();
	}
	
	/** 获取考勤情况 **/
	private void queryCheckInfo(){
		String st = dateckS.getText().toString();
		String et = dateckE.getText().toString();
		// The default is one millisecond over the 31-day limit (31*24*3600000 = 2,678,400,000 ms).
		// If either text fails to parse, the span check below rejects the query.
		long t = 31*24*3600000L + 1L;
		try{
			t = DateUtil.getDateByStr(et).getTime() - DateUtil.getDateByStr(st).getTime();
		}catch(Exception exp){}
		// A six-day range gives 518,400,000 ms and passes. Only spans strictly over 31 days are
		// refused, and that happens before any view changes.
		if(t > 31*24*3600000L){
			showShortToast("查询起止日期不能超过31天");
			return ;
		}
		waitingLL.setVisibility(View.VISIBLE);
		showLayout.setVisibility(View.GONE);
		refreshTV.setVisibility(View.GONE);
		waitingPB.setVisibility(View.VISIBLE);
		
		// Starts from the application's token parameters, then adds the service name and the
		// range, again taken from the fields' text.
		Map<String,String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "attendance");
		paramsMap.put("st", dateckS.getText().toString());
		paramsMap.put("et", dateckE.getText().toString());
		GKHttp gkhttp = new GKHttp(this);
		gkhttp.requestReJSONObjectAsync("https://www.parent-portal.example/app/parent/parent.app", false, 0, paramsMap, new AsyncCallBack<JSONObject>() {
			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result means the request produced no JSON. The progress bar is swapped
				// for the tap-to-retry text, and showLayout stays hidden.
				if(result == null){
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				} else if(HttpReturnJsonUtil.isSuccess(result)){
					waitingLL.setVisibility(View.GONE);
					// If building the list throws, the waiting area is already hidden and
					// showLayout is never made visible.
					try {
						initCheckInfoView(result);
						showLayout.setVisibility(View.VISIBLE);
					} catch (Exception exp) {}
				} else {
					waitingPB.setVisibility(View.GONE);
					refreshTV.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/** 考勤信息 **/
	private void initCheckInfoView(JSONObject result) throws JSONException{
		// Clears the rows from any earlier query so that repeated searches do not stack.
		checkInfoLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		// Each entry must have "date" and "inschool" strings. A missing key or array throws
		// JSONException back to the caller's catch.
		JSONArray ckInfos = result.getJSONArray("attendance");
		int l = ckInfos.length();
		// An empty array shows a single centered hint row instead of an empty list.
		if(l == 0){
			TextView tv = new TextView(this);
			tv.setText(R.string.hint_empty);
			tv.setTextColor(Color.parseColor("#aaaaaa"));
			tv.setTextSize(16);
			tv.setGravity(Gravity.CENTER_HORIZONTAL);
			tv.setPadding(0, 30, 0, 30);
			checkInfoLayout.addView(tv);
		} else {
			for(int i=0;i<l;i++){
				JSONObject ckInfo = ckInfos.getJSONObject(i);
				LinearLayout itemView = (LinearLayout)layoutInflater.inflate(R.layout.checkinfo_item, null);
				String date = ckInfo.getString("date");
				String warn = ckInfo.getString("inschool");
				TextView dateTxt = (TextView) itemView.findViewById(R.id.date);
				dateTxt.setText(date);
				TextView warnTxt = (TextView) itemView.findViewById(R.id.warn);
				warnTxt.setText(warn);
				// The item layout's right view is hidden for every attendance row.
				itemView.findViewById(R.id.right).setVisibility(View.GONE);
				checkInfoLayout.addView(itemView);
			}
		}
	}
	
}
