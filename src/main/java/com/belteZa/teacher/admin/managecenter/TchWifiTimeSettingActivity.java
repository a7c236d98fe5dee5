/*
 * Lets a teacher view and edit up to three Wi-Fi attendance time ranges, each with a weekday set
 * and an on/off switch. onCreate wires three fixed rows of views, then fetches the stored setting.
 * initView splits that setting into per-slot lists, fills the rows, and rebuilds the weeks0-2
 * lists by calling getWeekDayShowText. Choosing a range in the dialog also goes through
 * getWeekDayShowText, which records the selected days for that row. setWifiSetting later reads
 * those lists and the row views to build 21 "start-end" minute ranges plus the switch states, and
 * posts them back.
 */
package com.belteZa.teacher.admin.managecenter;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.WifiTimeSettingSetDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TchWifiTimeSettingActivity extends WaitDialogActivity {

	/**
	 * 每个wifi设置时间的排版信息，其中行布局和其下标：0-[clockLLn]LinearLayout,
	 * 1-[wifiTimeN]TextView,
	 * 2-[clockTimeN]TextView,3-[weekDayTxtN]TextView,4-[clockOCN]ImageView,5-记录其行号
	 * 其中wifi设置的行数(N)为1到3
	 */
	private List<Object[]> wifiViewsList = new ArrayList<Object[]>();
	private String clockSettingPart2 = "";

	private Button syncB;
	private TextView refreshTV;
	private Button submitB;
	private LinearLayout waitingLL;
	private LinearLayout showLayout;
	private ProgressBar waitingPB;
	private String[] isOpenV;

	/**
	 * WEEK_DAY_TXT holds abbreviated day names indexed Sunday=0 to Saturday=6. WEEK_DAY_VALUE
	 * gives each index's bit in a weekday mask: Sunday is 0x40, and Monday to Saturday are 0x01 to
	 * 0x20.
	 */
	private String[] WEEK_DAY_TXT;
	private int[] WEEK_DAY_VALUE;

	private String[] clockSettingPart1;;

	/**
	 * For each row, the first seven entries map day index k (0 = Sunday) to k when that day is
	 * selected, or to 7 otherwise. setWifiSetting reads only those seven entries.
	 */
	private List<Integer> weeks0 = new ArrayList<>();
	private List<Integer> weeks1 = new ArrayList<>();
	private List<Integer> weeks2 = new ArrayList<>();


	/**
	 * The stored range string when every slot is zero; initView does not apply a server value
	 * equal to this.
	 */
	private String defSetting = "0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0,0-0";
	/**
	 * Filled by initView: time0 gets each day's first slot, time1 the second and time2 the third,
	 * seven entries each from 21 input values.
	 */
	private List<String> time0 = new ArrayList<>();
	private List<String> time1 = new ArrayList<>();
	private List<String> time2 = new ArrayList<>();



	/**
	 * The 21 "start-end" minute ranges sent on submit, laid out as day*3+slot, so Monday's second
	 * slot is index 1*3+1 = 4.
	 */
	private String[] kaoqinTime = {"0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0"};
	/**
	 * Comma-terminated switch states of the visible rows, e.g. "1,0,1,". It is sent after "##" and
	 * parsed back by initView into isOpenV.
	 */
	private String isOpen ="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_time_setting);

		WEEK_DAY_TXT = new String[] { getResources().getString(R.string.weekday_ab_sun),
				getResources().getString(R.string.weekday_ab_mon),
				getResources().getString(R.string.weekday_ab_tue),
				getResources().getString(R.string.weekday_ab_wed),
				getResources().getString(R.string.weekday_ab_thu),
				getResources().getString(R.string.weekday_ab_fri),
				getResources().getString(R.string.weekday_ab_sat) };
		WEEK_DAY_VALUE = new int[] { 0x40, 0x01, 0x02, 0x04, 0x08, 0x10, 0x20 };


		TextView headtitle = (TextView) findViewById(R.id.headtitle);
		headtitle.setText(R.string.wifi_time_setting);
		headtitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		ImageView headback = (ImageView) findViewById(R.id.headback);
		headback.setVisibility(View.VISIBLE);

		headback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TchWifiTimeSettingActivity.this.onBackPressed();
			}
		});

		// 初始化行布局和其下标
		wifiViewsList.add(new Object[] { findViewById(R.id.clockLL1), findViewById(R.id.wifi_time1),findViewById(R.id.clockTime1),
				findViewById(R.id.weekDayTxt1), findViewById(R.id.clockOC1), 0 });
		wifiViewsList.add(new Object[] { findViewById(R.id.clockLL2), findViewById(R.id.wifi_time2),findViewById(R.id.clockTime2),
				findViewById(R.id.weekDayTxt2), findViewById(R.id.clockOC2), 1 });
		wifiViewsList.add(new Object[] { findViewById(R.id.clockLL3), findViewById(R.id.wifi_time3),findViewById(R.id.clockTime3),
				findViewById(R.id.weekDayTxt3), findViewById(R.id.clockOC3), 2 });

		Calendar calendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives the 0-based index used by
		// WEEK_DAY_TXT and WEEK_DAY_VALUE; every row starts on today.
		final int weekDayIndex = calendar.get(Calendar.DAY_OF_WEEK) -1;

		//初始化排版
		for (int i = 0; i < wifiViewsList.size(); i++) {
			Object[] row = wifiViewsList.get(i);
			final TextView wifiTime = (TextView) row[1];
			final TextView clockTime = (TextView) row[2];
			final TextView weekDayTxt = (TextView) row[3];
			final ImageView clockOC = (ImageView) row[4];
			// row[5] is the row index; it is passed to the dialog and back to getWeekDayShowText
			// so that the matching weeks list is rebuilt.
			final int index = (int) row[5];

			OnClickListener clockListener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog starts from the row's current range text and weekday mask tag. On
					// submit, a mask of 0 keeps the dialog open and shows a toast. Otherwise the
					// row takes the new range and mask, and getWeekDayShowText refreshes both the
					// label and the row's weeks list.
					new WifiTimeSettingSetDialog(TchWifiTimeSettingActivity.this,
							clockTime.getText().toString(), (int) weekDayTxt.getTag(),index) {

						@Override
						public void submit(String clockTime1, int weekDay,int index1) {
							if (weekDay == 0) {
								TchWifiTimeSettingActivity.this.showShortToast(R.string.toast_need_choose_weekday);
							} else {
								dismiss();
								clockTime.setText(clockTime1);
								weekDayTxt.setTag(weekDay);
								String str = getWeekDayShowText(weekDay,index1);
								weekDayTxt.setText(str);
							}
						}
					}.show();
				}
			};

			clockTime.setText("00:00-00:00");
			clockTime.setOnClickListener(clockListener);
			weekDayTxt.setTag(WEEK_DAY_VALUE[weekDayIndex]);
			weekDayTxt.setText(WEEK_DAY_TXT[weekDayIndex]);
			weekDayTxt.setOnClickListener(clockListener);
			// Tag 0 marks a switched-off row and 1 a switched-on one; setWifiSetting writes ranges
			// only for rows tagged 1.
			clockOC.setTag(0);
			wifiTime.setTextColor(0xFFDDDDDD);
			weekDayTxt.setTextColor(0xFFDDDDDD);
			clockTime.setTextColor(0xFFDDDDDD);
			clockOC.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Switching off greys the row and resets its range and weekday on screen to
					// today's defaults; switching on only restores the active colours.
					if ((int) clockOC.getTag() == 1) {
						clockOC.setImageResource(R.drawable.set_close);
						clockOC.setTag(0);
						wifiTime.setTextColor(0xFFDDDDDD);
						weekDayTxt.setTextColor(0xFFDDDDDD);
						clockTime.setTextColor(0xFFDDDDDD);

						clockTime.setText("00:00-00:00");
						weekDayTxt.setTag(WEEK_DAY_VALUE[weekDayIndex]);
						weekDayTxt.setText(WEEK_DAY_TXT[weekDayIndex]);


					} else {
						clockOC.setImageResource(R.drawable.set_open);
						clockOC.setTag(1);
						wifiTime.setTextColor(0xFF636363);
						weekDayTxt.setTextColor(0xFF636363);
						clockTime.setTextColor(0xFF000000);

					}
				}
			});
		}

		// Seeds each weeks list with seven 7s, so setWifiSetting can read indices 0-6 before any
		// day has been chosen.
		setListView();

		submitB = (Button) findViewById(R.id.submit);
		submitB.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setWifiSetting();
			}
		});
		// The load runs last, so the listeners and default values above are in place before
		// initView overwrites them.
		getWifiTimeSetting();
	}

	/**
	 * 考勤开关切换
	 */
	private void SwitchOpen(ImageView btn,TextView bz,TextView clockTime,TextView weekDayTxt){
		// Only repaints the row: the tag must already hold the state (0 off, anything else on),
		// which initView sets from isOpenV before calling this.
		if ((int) btn.getTag() == 0) {
			btn.setImageResource(R.drawable.set_close);
			bz.setTextColor(0xFFDDDDDD);
			weekDayTxt.setTextColor(0xFFDDDDDD);
			clockTime.setTextColor(0xFFDDDDDD);
		} else {
			btn.setImageResource(R.drawable.set_open);
			bz.setTextColor(0xFF636363);
			weekDayTxt.setTextColor(0xFF636363);
			clockTime.setTextColor(0xFF000000);
		}
	}


	/**
	 * Toggles the image view's tag between 0 and 1 and swaps the open/closed image to match.
	 */
	private void initSwitchListener(final ImageView imageView) {
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if((int)imageView.getTag() == 1) {
					imageView.setTag(0);
					imageView.setImageResource(R.drawable.set_close);
				} else {
					imageView.setTag(1);
					imageView.setImageResource(R.drawable.set_open);
				}
			}
		});
	}

	/**
	 * 获取网络原有设置
	 */
	private void getWifiTimeSetting() {
		// The request carries the application's token map plus s=queryWifiAttenceTimeRange.
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "queryWifiAttenceTimeRange");
		new GKHttp(this).requestReJSONObjectAsync("https://www.campus-app.example/app/teacher/teacher.app",
				false, 0, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {

					@Override
					public void onHttpReturn(JSONObject returnJsonObj) {
						if (returnJsonObj == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(returnJsonObj)) {
							// Exceptions from initView, such as a missing "##" part or a
							// non-numeric range, are caught here, so the screen keeps whatever
							// rows were already set.
							try {
								Log.i("wifi。。。", "" + returnJsonObj);
								initView(returnJsonObj);
							} catch (Exception e) {

							}
						} else {
							showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil
									.getErrorCode(returnJsonObj)));
						}
					}
				});
	}

	/**
	 * 里面设置获取的时间
	 */
	private void initView(JSONObject returnJsonObj) throws JSONException {
		String defSetting_s = "";
		defSetting_s = returnJsonObj.getString("wifiAttenceTimeRange");
		Log.i("defSetting---",defSetting_s);

		// The value has the form "<21 ranges>##<switch states>". The limit -1 keeps trailing empty
		// fields, and only part 0 is compared with defSetting.
		String[] defSettingP = defSetting_s.split("##",-1);
		defSetting_s = defSettingP[0];
		Log.i("defSetting---", defSetting_s);

		// Only a setting that differs from the all-zero default is applied. Otherwise the rows
		// keep their onCreate defaults, and the switch states after "##" are not read.
		if (!defSetting_s.equals(defSetting) && defSetting_s != defSetting){
			isOpen = defSettingP[1];
			isOpenV=isOpen.split(",",-1);
			// Entries may carry a leading space, because setWifiSetting joins them with ", ". That
			// is why each one is trimmed below.
			String[] a = defSetting_s.split(",");
			int t = 0;
			int a0 = 1;
			// 按每天三个时段的顺序，把数据分到time0、time1、time2中
			for (int i = 0; i < a.length; i++){

				if (a0 == 1 ){
					time0.add(a[t]);
				}
				else if (a0==2){
					time1.add(a[t]);
				}
				else
					time2.add(a[t]);
				// t walks the day-major array in steps of 3. Positions 0,3,...,18 fill time0; t
				// then resets to -2+3=1 so time1 gets 1..19, and then to -1+3=2 so time2 gets
				// 2..20. A 21-entry value therefore yields seven entries per list.
				if (t == 18) {
					t = -2;
					a0 = 2;
				}
				else if (t==19) {
					t = -1;
					a0 =3;
				}
				t=t+3;

			}
			// Row 0 shows the days whose first slot is non-zero. Its range text comes from the
			// first such day only. The mask adds 2^6 for Sunday and 2^(i-1) for the other days,
			// matching WEEK_DAY_VALUE.
			Object[] row = wifiViewsList.get(0);
			final TextView wifiTime1  = (TextView) row[2];
			final TextView weekDayTxt1 = (TextView) row[3];
			ImageView clockOC1  = (ImageView) row[4];

			String timeDay="";
			int weekDaySelected1 = 0;
			boolean tag1=false;
			String timeRange1 = "";
			for (int i=0;i<time0.size();i++){
				String timeRange=time0.get(i).trim();
				if (!timeRange.equals("0-0")){
					// timeDay keeps a leading space, e.g. " Mon Wed".
					timeDay+=" "+WEEK_DAY_TXT[i];
					if (i == 0) {
						weekDaySelected1 += Math.pow(2, 6);
					} else {
						weekDaySelected1 += Math.pow(2, i - 1);
					}
					if (tag1 == false){
						String[] a1 = timeRange.split("-");
						// Minutes become H:MM. For example, "480-1050" gives 8 and "00", then 17
						// and "30", so the text is "8:00-17:30"; hours are not zero-padded.
						int start1 = Integer.parseInt(a1[0]);
						int start2 = start1 / 60;
						String starth2 = "" + (start1 % 60);
						int end1 = Integer.parseInt(a1[1]);
						int end2 = end1 / 60;
						String endh2 = "" + (end1 % 60);

						if (endh2.length() == 1)
							endh2 = "0" + endh2;
						if (starth2.length() == 1)
							starth2 = "0" + starth2;
						timeRange1 = "" + start2 + ":" +  starth2 + "-" + end2 + ":" + endh2;
						tag1=true;
					}


				}
			}
			// If every day of this slot is "0-0", the row is left untouched.
			if (tag1 == true){

				wifiTime1.setText("");
				weekDayTxt1.setTag(0);
				weekDayTxt1.setText("");
				wifiTime1.setText(timeRange1);
				weekDayTxt1.setText(timeDay);
				Log.i("weekDayTxt1===1",time0.size()+"===" +timeDay + "====" + weekDaySelected1 +"");
				weekDayTxt1.setTag(weekDaySelected1);
				// Called for its side effect: it rebuilds weeks0 from the mask so that
				// setWifiSetting sends the loaded days. The returned text is discarded.
				getWeekDayShowText(weekDaySelected1,0);
				// isOpenV[0] is the first switch state, e.g. "1" from "1,0,1,".
				clockOC1.setTag(Integer.parseInt(isOpenV[0]));
				SwitchOpen(clockOC1,(TextView)row[1],wifiTime1,weekDayTxt1);
			}

			row = wifiViewsList.get(1);
			final TextView wifiTime2 = (TextView) row[2];
			final TextView weekDayTxt2 = (TextView) row[3];
			ImageView clockOC2  = (ImageView) row[4];

			timeDay="";
			int weekDaySelected2 = 0;
			tag1=false;
			String timeRange2="";
			for (int i=0;i<time1.size();i++){
				String timeRange=time1.get(i).trim();
				if (!timeRange.equals("0-0")){
					timeDay+=" "+WEEK_DAY_TXT[i];
					if (i == 0) {
						weekDaySelected2 += Math.pow(2, 6);
					} else {
						weekDaySelected2 += Math.pow(2, i - 1);
					}
					if (tag1 == false){
						String[] a1 = timeRange.split("-");
						int start1 = Integer.parseInt(a1[0]);
						int start2 = start1 / 60;
						String starth2 = "" + (start1 % 60);
						int end1 = Integer.parseInt(a1[1]);
						int end2 = end1 / 60;
						String endh2 = "" + (end1 % 60);

						if (endh2.length() == 1)
							endh2 = "0" + endh2;
						if (starth2.length() == 1)
							starth2 = "0" + starth2;
						timeRange2 = "" + start2 + ":" +  starth2 + "-" + end2 + ":" + endh2;
						tag1=true;
					}
				}
			}
			// Same steps as row 0, using time1, weeks1 and isOpenV[1].
			if (tag1 == true){
				weekDayTxt2.setText("");
				weekDayTxt2.setTag(0);
				clockOC2.setTag(Integer.parseInt(isOpenV[1]));
				wifiTime2.setText("");
				wifiTime2.setText(timeRange2);
				weekDayTxt2.setText(timeDay);
				Log.i("weekDayTxt1===2",time1+"====" +timeDay + "===" + weekDaySelected2 +"");
				weekDayTxt2.setTag(weekDaySelected2);
				getWeekDayShowText(weekDaySelected2,1);
				SwitchOpen(clockOC2,(TextView)row[1],wifiTime2,weekDayTxt2);
			}
			row = wifiViewsList.get(2);
			final TextView wifiTime3 = (TextView) row[2];
			final TextView weekDayTxt3 = (TextView) row[3];
			ImageView clockOC3  = (ImageView) row[4];

			timeDay="";
			int weekDaySelected3 = 0;
			tag1=false;
			String timeRange3="";
			for (int i=0;i<time2.size();i++){
				String timeRange=time2.get(i).trim();
				if (!timeRange.equals("0-0")){
					timeDay+=" "+WEEK_DAY_TXT[i];
					if (i == 0) {
						weekDaySelected3 += Math.pow(2, 6);
					} else {
						weekDaySelected3 += Math.pow(2, i - 1);
					}
					if (tag1 == false){
						String[] a1 = timeRange.split("-");
						int start1 = Integer.parseInt(a1[0]);
						int start2 = start1 / 60;
						String starth2 = "" + (start1 % 60);
						int end1 = Integer.parseInt(a1[1]);
						int end2 = end1 / 60;
						String endh2 = "" + (end1 % 60);


						if (endh2.length() == 1)
							endh2 = "0" + endh2;
						if (starth2.length() == 1)
							starth2 = "0" + starth2;
						timeRange3 = "" + start2 + ":" +  starth2 + "-" + end2 + ":" + endh2;
						tag1=true;
					}
				}
			}
			// Same steps as row 0, using time2, weeks2 and isOpenV[2].
			if (tag1 == true){

				weekDayTxt3.setText("");
				clockOC3.setTag(Integer.parseInt(isOpenV[2]));
				wifiTime3.setText("");
				wifiTime3.setText(timeRange3);
				Log.i("weekDayTxt1===3",time2.size()+"=====" +timeDay + "====" + weekDaySelected3 +"");
				weekDayTxt3.setTag(weekDaySelected3);
				weekDayTxt3.setText(timeDay);
				getWeekDayShowText(weekDaySelected3,2);

				SwitchOpen(clockOC3,(TextView)row[1],wifiTime3,weekDayTxt3);
			}

		}//if
	} //initView



	/**
	 * Inserts seven 7s at positions 0-6, pushing earlier entries back, so the first seven entries
	 * start as "no day selected".
	 */
	private List<Integer> setList0(){
		weeks0.add(0, 7);
		weeks0.add(1, 7);
		weeks0.add(2, 7);
		weeks0.add(3, 7);
		weeks0.add(4, 7);
		weeks0.add(5, 7);
		weeks0.add(6, 7);
		return weeks0;
	}

	private List<Integer> setList1(){
		weeks1.add(0, 7);
		weeks1.add(1, 7);
		weeks1.add(2, 7);
		weeks1.add(3, 7);
		weeks1.add(4, 7);
		weeks1.add(5, 7);
		weeks1.add(6, 7);
		return weeks1;
	}

	private List<Integer> setList2(){
		weeks2.add(0, 7);
		weeks2.add(1, 7);
		weeks2.add(2, 7);
		weeks2.add(3, 7);
		weeks2.add(4, 7);
		weeks2.add(5, 7);
		weeks2.add(6, 7);
		return weeks2;
	}

	private void setListView(){
		weeks0.add(0, 7);
		weeks0.add(1, 7);
		weeks0.add(2, 7);
		weeks0.add(3, 7);
		weeks0.add(4, 7);
		weeks0.add(5, 7);
		weeks0.add(6, 7);
		weeks1.add(0, 7);
		weeks1.add(1, 7);
		weeks1.add(2, 7);
		weeks1.add(3, 7);
		weeks1.add(4, 7);
		weeks1.add(5, 7);
		weeks1.add(6, 7);
		weeks2.add(0, 7);
		weeks2.add(1, 7);
		weeks2.add(2, 7);
		weeks2.add(3, 7);
		weeks2.add(4, 7);
		weeks2.add(5, 7);
		weeks2.add(6, 7);
	}

	/**
	 * Inserts ind at position ind. getWeekDayShowText calls this in increasing day order right
	 * after the seven 7s, so every earlier position is already final. For example, days 1 and 3
	 * give [7,1,7,3,7,7,7,...].
	 */
	private void setList(int index, int ind){

			if (index == 0) {
				weeks0.add(ind,ind);
			}else if (index == 1){
				weeks1.add(ind,ind);
			}else if (index == 2){
				weeks2.add(ind,ind);
			}
		return ;
	}

	/**
	 * Builds the space-separated label from the mask in Sunday-first order. It also rebuilds the
	 * weeks list of the row given by index, where any value other than 0 or 1 means row 2. For
	 * example, 0x41 gives WEEK_DAY_TXT[0] + " " + WEEK_DAY_TXT[1] and a list starting
	 * [0,1,7,7,7,7,7].
	 */
	private String getWeekDayShowText(int weekDays, int index) {
		if (index == 0) {
			setList0();
		}else if (index == 1){
			setList1();
		}else {
			setList2();
		}

		String showText = "";
		if ((weekDays & 0x40) == 0x40) {
			showText = WEEK_DAY_TXT[0];
			setList(index,0);
		}
		if ((weekDays & 0x01) == 0x01) {
			if (showText.length() > 0) {
				showText += " ";
			}
			showText += WEEK_DAY_TXT[1];
			setList(index,1);
		}
		if ((weekDays & 0x02) == 0x02) {
			if (showText.length() > 0) {
				showText += " ";
			}
			showText += WEEK_DAY_TXT[2];
			setList(index,2);
		}
		if ((weekDays & 0x04) == 0x04) {
			if (showText.length() > 0) {
				showText += " ";
			}
			showText += WEEK_DAY_TXT[3];
			setList(index, 3);
		}
		if ((weekDays & 0x08) == 0x08) {
			if (showText.length() > 0) {
				showText += " ";
			}
			showText += WEEK_DAY_TXT[4];
			setList(index, 4);
		}
		if ((weekDays & 0x10) == 0x10) {
			if (showText.length() > 0) {
				showText += " ";
			}
			showText += WEEK_DAY_TXT[5];
			setList(index,5);
		}
		if ((weekDays & 0x20) == 0x20) {
			if (showText.length() > 0) {
				showText += " ";
			}
			showText += WEEK_DAY_TXT[6];
			setList(index, 6);
		}
		return showText;
	}

	/**
	 * 设置网络数据
	 */
	private void setWifiSetting() {
		// Both accumulators are reset, so each submit starts from all-zero ranges and an empty
		// switch list.
		isOpen ="";

		kaoqinTime = new String[]{"0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0","0-0"};

		for (int i = 0; i < wifiViewsList.size(); i++) {
			Object[] row = wifiViewsList.get(i);
			LinearLayout clockLL = (LinearLayout) row[0];
			// Hidden rows are skipped entirely and add neither a range nor a switch state.
			if (clockLL.getVisibility() == View.VISIBLE) {

				final  TextView  wifiTime=(TextView) row[2];
				ImageView clockOC = (ImageView) row[4];


				String wifiDatatime1=wifiTime.getText().toString();
				// The range text must be "H:MM-H:MM"; for example, "8:00-17:30" becomes 480 and
				// 1050 minutes below.
				String[] a1 = wifiDatatime1.split("-");
				String[] a2=a1[0].split(":");
				String[] a3=a1[1].split(":");
				isOpen += (int) clockOC.getTag() + ",";
				// Only switched-on rows write ranges; switched-off rows leave their slots at
				// "0-0".
				if (i == 0 && (int)clockOC.getTag() == 1){
					int t1 = Integer.parseInt(a2[0]) * 60 +Integer.parseInt(a2[1]);
					int t2 = Integer.parseInt(a3[0]) * 60 + Integer.parseInt(a3[1]);

					// An entry of 7 means the day is not selected. A selected day k writes slot
					// k*3, so Wednesday (3) writes index 9.
					for (int ii=0;ii<7;ii++) {
						Integer weekd = weeks0.get(ii);
						if (weekd != 7){
							kaoqinTime[weekd * 3] = (t1 + "-" + t2).trim();
						}
					}
				}else if (i == 1 && (int)clockOC.getTag() == 1) {
					int t1 = Integer.parseInt(a2[0]) * 60 +Integer.parseInt(a2[1]);
					int t2 = Integer.parseInt(a3[0]) * 60 +Integer.parseInt(a3[1]);

					for (int ii=0;ii<7;ii++) {
						Integer weekd = weeks1.get(ii);
						if (weekd != 7){
							kaoqinTime[weekd * 3 + 1] = (t1 + "-" + t2).trim();
						}
					}
				}else if (i == 2 && (int)clockOC.getTag() == 1){
					int t1 = Integer.parseInt(a2[0]) * 60 + Integer.parseInt(a2[1]);
					int t2 = Integer.parseInt(a3[0]) * 60 + Integer.parseInt(a3[1]);

					for (int ii=0;ii<7;ii++) {
						Integer weekd = weeks2.get(ii);
						if (weekd!=7){
							kaoqinTime[weekd * 3 + 2] = (t1 + "-" + t2).trim();
						}
					}
				}
			}

		}
		Log.i("clockOC1 wifi--拉拉-",isOpen+"");
		Log.i("wifi--拉拉-",""+ Arrays.toString(kaoqinTime));
		// Arrays.toString gives "[a, b, ...]". The brackets are cut off below, leaving ",
		// "-separated ranges followed by "##" and the switch states.
		String kaoqinTime1 = Arrays.toString(kaoqinTime);

		Map<String, String> paramsMap =((ABDApplication)getApplication()).getJsonTokenMap(this);
		paramsMap.put("s", "updateWifiAttenceTimeRange");
		paramsMap.put("wifiAttenceTimeRange", kaoqinTime1.substring(1, kaoqinTime1.length() - 1) + "##" + isOpen);

		new GKHttp(this).requestReJSONObjectAsync("https://www.campus-app.example/app/teacher/teacher.app",
						false, 1, paramsMap,
				new GKHttp.AsyncCallBack<JSONObject>() {
					@Override
					public void onHttpReturn(JSONObject returnJsonObj) {
						if (returnJsonObj == null) {
							showShortToast(R.string.toast_http_fail2);
						} else if (HttpReturnJsonUtil.isSuccess(returnJsonObj)) {
								showShortToast("保存成功！");
						} else {
							showShortToast(StringConstant.getErrorMsg(HttpReturnJsonUtil
									.getErrorCode(returnJsonObj)));
						}
					}
				});
	}

}
