/*
 * Shows a popup for picking one of the last seven days and a begin and end hour for a terminal's
 * track, with a count beside each day. The constructor inflates the layout and calls initDate.
 * initDate labels the seven rows from today backwards, wires the day and hour pickers and then
 * calls initTrackCount. initTrackCount fills the counts from the terminal's TrackCountDB row and,
 * when that row is more than five minutes old, asks the server for fresh counts, shows them and
 * writes them back. selectedDate, selectedBeginTime and selectedEndTime start from the constructor
 * arguments, change with each pick and are read through the getters.
 */
package com.belteZa.widget;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.R;
import com.belteZa.app.ActivityAlert;
import com.belteZa.db.TrackCount;
import com.belteZa.db.TrackCountDB;
import com.belteZa.util.DateUtil;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.time.MinuteTimePickerDialog;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackTimeDialog extends PopDialog{
	private TextView submitB;
	/**
	 * Count labels for the seven day rows; index 0 is today and index 6 is six days ago, the same
	 * order as the times array built in initDate.
	 */
	private TextView [] countTxtViews;
	private TextView time1Txt;
	private TextView time2Txt;
	
	private String selectedDate;
	private int selectedBeginTime;
	private int selectedEndTime;
	private int isGps;
	
	private ImageView[] ckImageViews;
	private String terminalId;
	/**
	 * Milliseconds of the last fetch; it stays 0 when no cached row exists, so the first open
	 * always queries the server.
	 */
	private long trackCountQueryTime=0;
	
	protected Activity context;
	
	public TrackTimeDialog(Activity context, String terminalId, String date, int beginTime, int endTime, int isGps){
		this.context = context;
		this.selectedDate = date;
		this.selectedBeginTime = beginTime;
		this.selectedEndTime = endTime;
		this.isGps = isGps;
		this.terminalId = terminalId;
		
		final LinearLayout view = (LinearLayout)((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tracktimeview, null);
        setView(view);
        
        countTxtViews = new TextView[]{
        		(TextView)view.findViewById(R.id.d1Txt),
        		(TextView)view.findViewById(R.id.d2Txt),
        		(TextView)view.findViewById(R.id.d3Txt),
        		(TextView)view.findViewById(R.id.d4Txt),
        		(TextView)view.findViewById(R.id.d5Txt),
        		(TextView)view.findViewById(R.id.d6Txt),
        		(TextView)view.findViewById(R.id.d7Txt)};
        
        // countTxtViews must be filled before this call, because initDate ends in initTrackCount,
        // which may write counts into those views at once.
        initDate(view);
        
        TextView cancelB = (TextView) view.findViewById(R.id.cancel);
		cancelB.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		submitB = (TextView) view.findViewById(R.id.submit);
		
		view.setFocusable(true);  //设置可以获取焦点
		view.setFocusableInTouchMode(true); //设置触摸屏可以获取焦点
		// Back closes the dialog and the volume keys step the music stream by one with the system
		// volume UI shown; returning false passes every key event on to other handlers.
		view.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction()==KeyEvent.ACTION_DOWN) {
					dismiss();
				} else if(KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && event.getAction() == KeyEvent.ACTION_DOWN){
					AudioManager mAudioManager = (AudioManager) TrackTimeDialog.this.context.getSystemService(Context.AUDIO_SERVICE);
				    int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
				    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume-1, AudioManager.FLAG_SHOW_UI);
				} else if(KeyEvent.KEYCODE_VOLUME_UP == keyCode && event.getAction() == KeyEvent.ACTION_DOWN){
					AudioManager mAudioManager = (AudioManager) TrackTimeDialog.this.context.getSystemService(Context.AUDIO_SERVICE);
				    int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
				    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume+1, AudioManager.FLAG_SHOW_UI);
				}
				
				return false;
			}
		});
	}
	
	/**
	 * times holds the seven date strings from initDate, today first. Cached counts are stored
	 * under the date they were fetched on, so if that date is times[i] the cached list is shifted
	 * right by i. Example: cached on times[2] as a,b,c,d,e,f,g, rows 0 and 1 stay unset (shown as
	 * 0) and rows 2 to 6 get a to e. beginTime becomes that cached date, so the server is asked
	 * only for the days since then; with no match it falls back to times[6], the whole week.
	 */
	private void initTrackCount(final String[] times){
		final String endTime = times[0];
		String beginTime = null;
		String [] dbCounts = null;
		
		try{
			TrackCountDB trackCountDB = new TrackCountDB(context);
			TrackCount trackCount = trackCountDB.select(terminalId);
			if(trackCount != null){
				trackCountQueryTime = trackCount.getTime();
				String dbDate = trackCount.getDate();
				
				dbCounts = trackCount.getWeekCount().split(",");
				for(int i=0; i<7; i++){
					if(dbDate.equals(times[i])){
						beginTime = times[i];
						String [] counts = new String[7];
						for(int j=i; j<7; j++){
							counts[j] = dbCounts[j-i];
						}
						showTrackCount(counts);
						break;
					}
				}
			}
		} catch(Exception e){
		}
		
		if(beginTime == null){
			beginTime = times[6];
		}
		
		// The refresh below runs only when more than 300000 ms have passed since the last fetch;
		// with trackCountQueryTime at 0 that is always true.
		final long nowTime = System.currentTimeMillis();
		
		// 5分钟刷新一次
		if(nowTime - trackCountQueryTime > 1000 * 60 * 5){
			// Copied into a final local so the callback can reach the cached counts when it pads
			// the new list.
			final String [] dbCountsS = dbCounts;
			
			Map<String, String> paramsMap = ((ABDApplication) context.getApplication()).getJsonTokenMap(context);
			paramsMap.put("s", "trackcount");
			// The range runs from the start of beginTime's day to the end of today.
			paramsMap.put("beginTime",beginTime + " 00:00:00");
			paramsMap.put("endTime",endTime + " 23:59:59");
			paramsMap.put("isGps",isGps+"");
			
			// trackCountQueryTime and the database row change only after a successful reply that
			// has at least one entry.
			new GKHttp((ActivityAlert)context).requestReJSONObjectAsync("https://www.app-server.example/app/parent/parent.app", false, 0 ,paramsMap,new GKHttp.AsyncCallBack<JSONObject>() {
				@Override
				public void onHttpReturn(JSONObject result) {
					if(result != null && HttpReturnJsonUtil.isSuccess(result)){
						try {
							JSONArray ja = result.getJSONArray("trackcounts");
							int len = ja.length();
							// At most seven entries are used, one per label. Entry i goes to row
							// i, so entry 0 is taken as today.
							if(len > 7)	len = 7;
							
							if(len > 0){
								String [] newCounts = new String[len];
								String newDbCounts = "";
								for(int i=0; i<len; i++){
									String ct = ja.getJSONObject(i).getString("count");
									newCounts[i] = ct;
									if(i != 0) newDbCounts += ",";
									newDbCounts += ct;
								}
								showTrackCount(newCounts);
								
								// Pads the stored list back to seven values with the older cached
								// days, skipping dbCountsS[0]. Example: cached two days ago as
								// a,b,c,d,e,f,g, a reply of x,y,z is stored as x,y,z,b,c,d,e,
								// where z replaces a for the same day.
								if(len < 7){
									for(int i=0; i<7-len; i++){
										newDbCounts += "," + dbCountsS[i+1];
									}
								}
								
								trackCountQueryTime = nowTime;
								
								// The row is keyed by terminalId and dated with today's endTime;
								// the shift in the next initTrackCount compares against that date.
								TrackCountDB trackCountDB = new TrackCountDB(context);
								TrackCount trackCount = trackCountDB.select(terminalId);
								if(trackCount == null){
									trackCountDB.insert(terminalId, endTime, nowTime, newDbCounts);
								} else {
									trackCountDB.update(trackCount.getId(), endTime, nowTime, newDbCounts);
								}
							}
						} catch (Exception e) {
						}
					}
				}
			});
		}
	}
	
	/**
	 * Writes counts[i] into row i and shows 0 for null entries. counts must have at most seven
	 * elements, and rows past its length keep their text.
	 */
	private void showTrackCount(String [] counts){
		int l = counts.length;
		for(int i=0; i<l; i++){
			countTxtViews[i].setText(counts[i]==null?"0":counts[i]);
		}
	}
	
	private void initDate(LinearLayout view) {
		// Weekday names indexed by Calendar.DAY_OF_WEEK minus one, since Calendar counts Sunday as
		// 1.
		final char [] ch = new char[]{'日', '一', '二', '三', '四', '五', '六'};
		
		ckImageViews = new ImageView[]{
				(ImageView)view.findViewById(R.id.ck1), 
				(ImageView)view.findViewById(R.id.ck2), 
				(ImageView)view.findViewById(R.id.ck3), 
				(ImageView)view.findViewById(R.id.ck4), 
				(ImageView)view.findViewById(R.id.ck5), 
				(ImageView)view.findViewById(R.id.ck6), 
				(ImageView)view.findViewById(R.id.ck7)};
		final int [] dateTxtId = new int [] {R.id.date1txt, R.id.date2txt, R.id.date3txt, R.id.date4txt, R.id.date5txt, R.id.date6txt, R.id.date7txt};
		int [] dateLayoutId = new int [] {R.id.date1, R.id.date2, R.id.date3, R.id.date4, R.id.date5, R.id.date6, R.id.date7};
		
		
		final String [] times = new String[7];
		for(int i=0; i<7; i++){
			final int k = i;
			final Calendar c = Calendar.getInstance();
			// Steps back i days from today; the default lenient Calendar rolls a day of year below
			// 1 into the previous year.
			c.set(Calendar.DAY_OF_YEAR, c.get(Calendar.DAY_OF_YEAR) - i);
			final String checkedDate = DateUtil.formatDateToStr(c.getTime());
			times[i] = checkedDate;
			// Marks the row matching the preselected date. ckImageViews must already be filled
			// here, and if no row matches, no mark shows.
			if(checkedDate.equals(selectedDate))	onDateClick(k);
			
			view.findViewById(dateLayoutId[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					onDateClick(k);
					// A tap moves the check mark to this row and makes its date the selection.
					selectedDate = checkedDate;
				}
			});
			
			// The two ints are added before any string is joined, so the zero-based month shows
			// one higher, for example 3月5日，星期三.
			String dateS = c.get(Calendar.MONTH)+1 + "月" + c.get(Calendar.DAY_OF_MONTH) + "日，星期" + ch[c.get(Calendar.DAY_OF_WEEK)-1];
			((TextView)view.findViewById(dateTxtId[i])).setText(dateS);;
		}
		
		time1Txt = (TextView)view.findViewById(R.id.time1txt);
		time2Txt = (TextView)view.findViewById(R.id.time2txt);
		
		view.findViewById(R.id.time1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MinuteTimePickerDialog dateTimePickerDialog = new MinuteTimePickerDialog(context, 
					new MinuteTimePickerDialog.DateTimeChosenListener() {
					@Override
					public void onDateTimeChosen(int year, int month, int day, int hour, int minute) {
						// Only the hour from the picker is kept.
						selectedBeginTime = hour;
						time1Txt.setText(selectedBeginTime + "点");
					}
				});
				// Opens the picker at the current begin hour; only the fourth argument carries
				// dialog state.
				dateTimePickerDialog.updateDateTime(1, 2, 3, selectedBeginTime, 5);
				dateTimePickerDialog.show();
			}
		});
		
		view.findViewById(R.id.time2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MinuteTimePickerDialog dateTimePickerDialog = new MinuteTimePickerDialog(context, 
					new MinuteTimePickerDialog.DateTimeChosenListener() {
					@Override
					public void onDateTimeChosen(int year, int month, int day, int hour, int minute) {
						selectedEndTime = hour;
						time2Txt.setText(selectedEndTime + "点");
					}
				});
				dateTimePickerDialog.updateDateTime(1, 2, 3, selectedEndTime, 5);
				dateTimePickerDialog.show();
			}
		});
		
		time1Txt.setText(selectedBeginTime + "点");
		time2Txt.setText(selectedEndTime + "点");
		
		// Runs last, once every date string in times is set.
		initTrackCount(times);
	}
	
	/**
	 * Hides every check mark, then shows the one at index, so exactly one row looks selected.
	 */
	private void onDateClick(int index){
		for(ImageView view : ckImageViews){
			view.setVisibility(View.INVISIBLE);
		}
		
		ckImageViews[index].setVisibility(View.VISIBLE);
	}
	
	/**
	 * submitB gets a listener only here; without this call the submit button does nothing in this
	 * class.
	 */
	public void setSubmitListener(android.view.View.OnClickListener listener){
		submitB.setOnClickListener(listener);
	}
	
	public String getSelectedDate(){
		return selectedDate;
	}
	
	public int getSelectedBeginTime(){
		return selectedBeginTime;
	}
	
	public int getSelectedEndTime(){
		return selectedEndTime;
	}
	
	/**
	 * Passes the stored activity to PopDialog's show.
	 */
	public void show(){
		super.show(context);
	}
}
