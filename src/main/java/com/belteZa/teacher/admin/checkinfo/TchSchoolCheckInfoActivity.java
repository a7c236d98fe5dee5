/*
 * Shows a school-wide attendance summary for one chosen day. On create the date defaults to today
 * and is written to the date view as yyyy-MM-dd, and the stats are requested. Picking a date in
 * the dialog stores it, rewrites the view's text and requests again. queryCheckInfo shows a
 * waiting panel and posts the date text; a successful reply is rendered by initCheckInfoView into
 * one whole-school row plus one clickable row per class. The date view's text is the shared state:
 * the request and each row's detail screen both read it.
 */
package com.belteZa.teacher.admin.checkinfo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.teacher.widget.TchSelectDateView;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.time.DatePickerDialog;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 考勤统计
 * 
 */
public class TchSchoolCheckInfoActivity extends WaitDialogActivity{
	/**
	 * Month is zero-based as returned by Calendar.MONTH; the display adds 1, so month index 2 with
	 * day 7 is shown as -03-07.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private LinearLayout showLayout;
	private TchSelectDateView dateckTV;
	private LinearLayout waitingLL;
	private ProgressBar waitingPB;
	private TextView refreshTV;
	private LinearLayout checkInfoLayout;
	
	private DatePickerDialog datePickerDialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.t_schoolcheckinfo);

		waitingLL = (LinearLayout)findViewById(R.id.waitingLayout);
		showLayout = (LinearLayout)findViewById(R.id.showLayout);
		refreshTV = (TextView)findViewById(R.id.waitingFailText);
		waitingPB = (ProgressBar)findViewById(R.id.statusWaiting);
		
		refreshTV.setText("点击屏幕　重新加载");
		refreshTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryCheckInfo();
			}
		});
		
		checkInfoLayout = (LinearLayout)findViewById(R.id.checkInfoLayout);

		dateckTV = (TchSelectDateView)findViewById(R.id.dateck);
		dateckTV.setTextColor(Color.parseColor("#a9a9a9"));
		dateckTV.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker is built on first tap and reused, so its listener is attached once.
				if (datePickerDialog == null) {
					datePickerDialog = new DatePickerDialog(TchSchoolCheckInfoActivity.this, new DatePickerDialog.DateTimeChosenListener() {
							@Override
							public void onDateTimeChosen(int selYear, int selMonth, int selDay, int hour, int minute) {
								TchSchoolCheckInfoActivity.this.mYear = selYear;
								TchSchoolCheckInfoActivity.this.mMonth = selMonth;
								TchSchoolCheckInfoActivity.this.mDay = selDay;
								dateckTV.setText(mYear+"-"+(mMonth+1 < 10 ? ("0"+(mMonth+1)) : (mMonth+1))+"-"+(mDay < 10 ? ("0"+mDay) : mDay));
								
								queryCheckInfo();
							}
						});
				}
				// Presets the picker to the current selection, so reopening it starts from the
				// last chosen day.
				datePickerDialog.updateDateTime(mYear, mMonth, mDay, 4, 5);
				datePickerDialog.show();
			}
		});
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		// Same formatting as in the picker listener: month+1 and day are padded to two digits.
		dateckTV.setText(mYear+"-"+(mMonth+1 < 10 ? ("0"+(mMonth+1)) : (mMonth+1))+"-"+(mDay < 10 ? ("0"+mDay) : mDay));
		
		// Must run after the text is set, because queryCheckInfo reads the date from the date
		// view, not from the int fields.
		queryCheckInfo();
	}
	
	private void queryCheckInfo() {
		// Hides the results and the reload text and shows the spinner, so stale rows are not
		// visible while loading.
		this.waitingLL.setVisibility(View.VISIBLE);
		this.showLayout.setVisibility(View.GONE);
		this.refreshTV.setVisibility(View.GONE);
		this.waitingPB.setVisibility(View.VISIBLE);
		
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "querySchoolCheckStat");
		// The server receives the displayed yyyy-MM-dd text.
		paramsMap.put("date", this.dateckTV.getText().toString());
		new GKHttp(this).requestReJSONObjectAsync("https://www.school-app.example/app/teacher/teacher.app", false, 0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject result) {
						// A null result means the request failed; the waiting panel stays up with
						// the spinner swapped for the tap-to-reload text.
						if (result == null) {
							waitingPB.setVisibility(View.GONE);
							refreshTV.setVisibility(View.VISIBLE);
						} else if (HttpReturnJsonUtil.isSuccess(result)) {
							// The waiting panel is hidden before parsing, and showLayout is shown
							// only if initCheckInfoView finishes without throwing.
							waitingLL.setVisibility(View.GONE);
							try {
								initCheckInfoView(result);
								showLayout.setVisibility(View.VISIBLE);
							} catch (Exception e) {
								
							}
						} else {
							waitingPB.setVisibility(View.GONE);
							refreshTV.setVisibility(View.VISIBLE);
						}
					}
				});
	}
	
	private void initCheckInfoView(JSONObject result) throws JSONException {
		// Clears earlier rows so that each query replaces the list instead of appending to it.
		checkInfoLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		
		int studentTotal = result.getInt("studentTotal");
			// The first row is the whole-school total; its right indicator is hidden and it gets
			// no click listener, so it does not open a detail screen.
			final LinearLayout itemView = (LinearLayout)layoutInflater.inflate(R.layout.t_schoolcheckinfo_item, null);
			((TextView)itemView.findViewById(R.id.name)).setText("全校");
			((TextView)itemView.findViewById(R.id.studentCount)).setText(studentTotal+"人");
			itemView.findViewById(R.id.right).setVisibility(View.INVISIBLE);
			checkInfoLayout.addView(itemView);
		
		JSONArray ckInfos = result.getJSONArray("checkInfo");
		for (int i = 0, l = ckInfos.length(); i < l; i++) {
			JSONObject ckInfo = ckInfos.getJSONObject(i);
			final LinearLayout itemView1 = (LinearLayout)layoutInflater.inflate(R.layout.t_schoolcheckinfo_item, null);
			// Captured as finals so each row's listener keeps its own class id and name.
			final String name = ckInfo.getString("name");
			int studentCount = ckInfo.getInt("sc");
			final String banjiId = ckInfo.getString("id");
			
			((TextView)itemView1.findViewById(R.id.name)).setText(name);
			((TextView)itemView1.findViewById(R.id.studentCount)).setText(studentCount+"人");
			itemView1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("banjiId", banjiId);
					intent.putExtra("banjiName", name);
					// The date is read at click time, so it matches the date whose stats are on
					// screen.
					intent.putExtra("date", dateckTV.getText().toString());
					intent.setClass(TchSchoolCheckInfoActivity.this, TchSchoolCheckInfoDetailActivity.class);
					startActivity(intent);
				}
			});
			checkInfoLayout.addView(itemView1);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back presses are handed to the parent activity that hosts this one.
		getParent().onBackPressed();
	}
}
