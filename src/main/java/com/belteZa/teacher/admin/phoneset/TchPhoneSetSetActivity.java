/*
 * Builds a form for one class's phone settings (automatic power-on and power-off times, class
 * periods, in-school time ranges and a study-key switch) and submits it to the server. onCreate
 * wires each switch to a boolean field and each time row to a picker that rewrites its text view.
 * In edit mode it first calls initEdit, which fills those fields and views from a JSON string
 * passed in the intent. save later reads the same fields and views, flattens them into comma- and
 * pipe-separated strings, and posts an add or edit request whose reply decides whether the
 * activity closes.
 */
package com.belteZa.teacher.admin.phoneset;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.ABDApplication;
import com.belteZa.GKHttp;
import com.belteZa.GKHttp.AsyncCallBack;
import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.teacher.widget.TchBanjiListBoxDialog;
import com.belteZa.teacher.widget.TchBanjiListBoxDialog.OnDataSelectListener;
import com.belteZa.teacher.widget.TchContactSelectTextView;
import com.belteZa.util.HttpReturnJsonUtil;
import com.belteZa.widget.time.FromToHourMinuteTimePickerDialog;
import com.belteZa.widget.time.HourMinuteTimePickerDialog;
import com.belteZa.widget.time.HourMinuteTimePickerDialog.DateTimeChosenListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设置手机远控
 *
 */
public class TchPhoneSetSetActivity extends WaitDialogActivity {

	/**
	 * Each switch flag is flipped by its image's click listener, may be set by initEdit, and is
	 * written by save as "1" or "0".
	 */
	private boolean autoTurnOnSwitch1Open = false;	//自动开机开关
	private boolean autoTurnOffSwitch1Open = false;	//自动关机开关
	
	private boolean autoTurnOnSwitch2Open = false;	//自动开机开关
	private boolean autoTurnOffSwitch2Open = false;	//自动关机开关
	private boolean studyForbiddenKeySwitchOpen = false;	//学习禁锢键
	
	/**
	 * Holds single "HH:MM" times in consecutive from/to pairs (slots 2k and 2k+1), giving 56
	 * pairs. initEdit and save both rely on this pairing.
	 */
	private String[] schoolTimeRange = new String[112];	//上课时间段（每节课：08:00-09:00）从上午第一节到第四节，下午五六节，晚上七八节，周日到周六，有选择的星期才设置时间段，不选择，那么该位置的值是："00:00-00:00"
	
	/**
	 * Each entry is a complete "HH:MM-HH:MM" string, unlike schoolTimeRange; it is shown directly
	 * in the matching schoolHomeTimeRangeTxts view.
	 */
	private String[] schoolHomeTimeRange = new String[6];	//在校时间排除设置界面需要的时间段
	
	/**
	 * Created lazily on first use and reused for every weekday.
	 */
	private SchoolTimeSetDialog schoolTimeSetDialog;	//上课时间段设置弹出框
	
	private LinearLayout[] schoolTimeRangeLLs;
	private LinearLayout[] schoolHomeTimeRangeLLs;
	private TextView[] schoolHomeTimeRangeTxts;
	
	private ImageView autoTurnOnSwitch1, autoTurnOffSwitch1;	//自动开机/关机时间设置开关
	private ImageView autoTurnOnSwitch2, autoTurnOffSwitch2;
	private ImageView studyForbiddenKeySwitch;
	
	private TextView autoTurnOnTxt1, autoTurnOffTxt1;	//自动开机/关机时间设置
	private TextView autoTurnOnTxt2, autoTurnOffTxt2;
	
	private LinearLayout autoTurnOnLL1, autoTurnOffLL1;	//自动开机/关机时间设置父容器
	private LinearLayout autoTurnOnLL2, autoTurnOffLL2;
	
	private TchContactSelectTextView banjiS;	//班级
	private TextView banjiT;	//只能查看没有更改编辑
	/**
	 * Only set in add mode; save sends it as "toId".
	 */
	private String selectedBanjiId;
	private TchBanjiListBoxDialog banjiDialog;
	
	/**
	 * Read from the "isadd" extra; selects the class widget shown, whether initEdit runs, the
	 * operation name in save and whether a result code is set on success.
	 */
	private boolean isAdd = true;
	/**
	 * Only read from the intent in edit mode (defaulting to -1 when absent) and sent by save as
	 * "id".
	 */
	private int id;	//手机远控id
	/**
	 * Listeners are attached before initEdit runs, so values loaded in edit mode use the same
	 * fields the listeners change.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_phoneset_set);
        
        isAdd = getIntent().getBooleanExtra("isadd", true);	//是否是添加
        banjiS = (TchContactSelectTextView)findViewById(R.id.banjiS);
        banjiS.setSizeType(TchContactSelectTextView.SIZE_18);
        banjiT = (TextView)findViewById(R.id.banjiT);
        
		TextView headtitle = (TextView)findViewById(R.id.headtitle);
    	headtitle.setText("学生管理");
    	headtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    	ImageView headback = (ImageView)findViewById(R.id.headback);
    	headback.setVisibility(View.VISIBLE);
    	headback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
    	});
        
		
        autoTurnOnSwitch1 = (ImageView)findViewById(R.id.autoTurnOnSwitch1);
        autoTurnOnSwitch1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is the only state save reads for this switch; the image is only its
				// visual mirror.
				autoTurnOnSwitch1Open = !autoTurnOnSwitch1Open;
				autoTurnOnSwitch1.setImageResource(autoTurnOnSwitch1Open ? R.drawable.set_open : R.drawable.set_close);
			}
		});
        
		autoTurnOnTxt1 = (TextView)findViewById(R.id.autoTurnOnTxt1);
        autoTurnOnLL1 = (LinearLayout)findViewById(R.id.autoTurnOnLL1);
        autoTurnOnLL1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HourMinuteTimePickerDialog dateTimePickerDialog = new HourMinuteTimePickerDialog(TchPhoneSetSetActivity.this, new DateTimeChosenListener() {
					@Override
					public void onDateTimeChosen(int year, int month,
							int day, int hour, int minute) {
						// Pads hour and minute to two digits, e.g. 7 and 5 become "07:05". This
						// keeps the text parseable by the split below and by save.
						autoTurnOnTxt1.setText((hour < 10 ? ("0" + hour) : hour) + ":" + (minute < 10 ? ("0" + minute) : minute));
					}
	
				});
				// The picker opens at the time currently shown, so the text view must always hold
				// "HH:MM"; its first value comes from the layout or initEdit.
				String[] hm = autoTurnOnTxt1.getText().toString().split(":");
				dateTimePickerDialog.updateDateTime(1, 2, 3, Integer.valueOf(hm[0]), Integer.valueOf(hm[1]));
    			dateTimePickerDialog.show();
			}
		});
        
        
        // The off switch and time row mirror the on row: a toggled flag plus a picker that writes
        // a padded "HH:MM" into its text view.
        autoTurnOffSwitch1 = (ImageView)findViewById(R.id.autoTurnOffSwitch1);
        autoTurnOffSwitch1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				autoTurnOffSwitch1Open = !autoTurnOffSwitch1Open;
				autoTurnOffSwitch1.setImageResource(autoTurnOffSwitch1Open ? R.drawable.set_open : R.drawable.set_close);
			}
		});
        
		autoTurnOffTxt1 = (TextView)findViewById(R.id.autoTurnOffTxt1);
        autoTurnOffLL1 = (LinearLayout)findViewById(R.id.autoTurnOffLL1);
        autoTurnOffLL1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HourMinuteTimePickerDialog dateTimePickerDialog = new HourMinuteTimePickerDialog(TchPhoneSetSetActivity.this, new DateTimeChosenListener() {
					@Override
					public void onDateTimeChosen(int year, int month,
							int day, int hour, int minute) {
						autoTurnOffTxt1.setText((hour < 10 ? ("0" + hour) : hour) + ":" + (minute < 10 ? ("0" + minute) : minute));
					}
	
				});
				String[] hm = autoTurnOffTxt1.getText().toString().split(":");
				dateTimePickerDialog.updateDateTime(1, 2, 3, Integer.valueOf(hm[0]), Integer.valueOf(hm[1]));
    			dateTimePickerDialog.show();
			}
		});
        
		
        // The second on/off pair is handled the same way; save emits it after the first pair of
        // each kind, and initEdit fills it from the second entry of each kind.
        autoTurnOnSwitch2 = (ImageView)findViewById(R.id.autoTurnOnSwitch2);
        autoTurnOnSwitch2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				autoTurnOnSwitch2Open = !autoTurnOnSwitch2Open;
				autoTurnOnSwitch2.setImageResource(autoTurnOnSwitch2Open ? R.drawable.set_open : R.drawable.set_close);
			}
		});
        
		autoTurnOnTxt2 = (TextView)findViewById(R.id.autoTurnOnTxt2);
        autoTurnOnLL2 = (LinearLayout)findViewById(R.id.autoTurnOnLL2);
        autoTurnOnLL2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HourMinuteTimePickerDialog dateTimePickerDialog = new HourMinuteTimePickerDialog(TchPhoneSetSetActivity.this, new DateTimeChosenListener() {
					@Override
					public void onDateTimeChosen(int year, int month,
							int day, int hour, int minute) {
						autoTurnOnTxt2.setText((hour < 10 ? ("0" + hour) : hour) + ":" + (minute < 10 ? ("0" + minute) : minute));
					}
	
				});
				String[] hm = autoTurnOnTxt2.getText().toString().split(":");
				dateTimePickerDialog.updateDateTime(1, 2, 3, Integer.valueOf(hm[0]), Integer.valueOf(hm[1]));
    			dateTimePickerDialog.show();
			}
		});
        
        
        autoTurnOffSwitch2 = (ImageView)findViewById(R.id.autoTurnOffSwitch2);
        autoTurnOffSwitch2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				autoTurnOffSwitch2Open = !autoTurnOffSwitch2Open;
				autoTurnOffSwitch2.setImageResource(autoTurnOffSwitch2Open ? R.drawable.set_open : R.drawable.set_close);
			}
		});
        
		autoTurnOffTxt2 = (TextView)findViewById(R.id.autoTurnOffTxt2);
        autoTurnOffLL2 = (LinearLayout)findViewById(R.id.autoTurnOffLL2);
        autoTurnOffLL2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HourMinuteTimePickerDialog dateTimePickerDialog = new HourMinuteTimePickerDialog(TchPhoneSetSetActivity.this, new DateTimeChosenListener() {
					@Override
					public void onDateTimeChosen(int year, int month,
							int day, int hour, int minute) {
						autoTurnOffTxt2.setText((hour < 10 ? ("0" + hour) : hour) + ":" + (minute < 10 ? ("0" + minute) : minute));
					}
	
				});
				String[] hm = autoTurnOffTxt2.getText().toString().split(":");
				dateTimePickerDialog.updateDateTime(1, 2, 3, Integer.valueOf(hm[0]), Integer.valueOf(hm[1]));
    			dateTimePickerDialog.show();
			}
		});
        
        studyForbiddenKeySwitch = (ImageView)findViewById(R.id.studyForbiddenKeySwitch);
        studyForbiddenKeySwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				studyForbiddenKeySwitchOpen = !studyForbiddenKeySwitchOpen;
				studyForbiddenKeySwitch.setImageResource(studyForbiddenKeySwitchOpen ? R.drawable.set_open : R.drawable.set_close);
			}
		});
        
        // Every slot starts as "00:00", so pairs that are never edited are saved as "00:00-00:00".
        for(int i=0;i<112;i++) schoolTimeRange[i] = "00:00";
        schoolTimeRangeLLs = new LinearLayout[]{
				(LinearLayout)findViewById(R.id.schoolTimeRangeLL1),
				(LinearLayout)findViewById(R.id.schoolTimeRangeLL2),
				(LinearLayout)findViewById(R.id.schoolTimeRangeLL3),
				(LinearLayout)findViewById(R.id.schoolTimeRangeLL4),
				(LinearLayout)findViewById(R.id.schoolTimeRangeLL5),
				(LinearLayout)findViewById(R.id.schoolTimeRangeLL6),
				(LinearLayout)findViewById(R.id.schoolTimeRangeLL7)
		};
        for(int i=0;i<7;i++){
        	// Copies the loop index into a final local, because the anonymous listener can only
        	// capture final variables; weekDay is 0 to 6.
        	final int weekDay = i;
        	schoolTimeRangeLLs[i].setOnClickListener(new OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			showSchoolTimeRangeDialog(weekDay);
        		}
        	});
        }
        
        // Defaults keep save producing six well-formed ranges even when none is edited.
        for(int i=0;i<6;i++) schoolHomeTimeRange[i] = "00:00-00:00";
        schoolHomeTimeRangeLLs = new LinearLayout[]{
        		(LinearLayout)findViewById(R.id.schoolHomeTimeRangeLL1),
        		(LinearLayout)findViewById(R.id.schoolHomeTimeRangeLL2),
        		(LinearLayout)findViewById(R.id.schoolHomeTimeRangeLL3),
        		(LinearLayout)findViewById(R.id.schoolHomeTimeRangeLL4),
        		(LinearLayout)findViewById(R.id.schoolHomeTimeRangeLL5),
        		(LinearLayout)findViewById(R.id.schoolHomeTimeRangeLL6)
        };
        
        schoolHomeTimeRangeTxts = new TextView[]{
        		(TextView)findViewById(R.id.schoolHomeTimeRangeTxt1),
        		(TextView)findViewById(R.id.schoolHomeTimeRangeTxt2),
        		(TextView)findViewById(R.id.schoolHomeTimeRangeTxt3),
        		(TextView)findViewById(R.id.schoolHomeTimeRangeTxt4),
        		(TextView)findViewById(R.id.schoolHomeTimeRangeTxt5),
        		(TextView)findViewById(R.id.schoolHomeTimeRangeTxt6)
        };
        
        for(int i=0;i<6;i++){
        	final int shtIndex = i;
        	schoolHomeTimeRangeLLs[i].setOnClickListener(new OnClickListener() {
   			@Override
   			public void onClick(View v) {
   				// On confirm, the range is stored only when start is not after end. For example
   				// 08:05 to 07:30 shows a toast and leaves the old value, while 8:05 to 17:00
   				// becomes "08:05-17:00".
   				FromToHourMinuteTimePickerDialog dateTimePickerDialog = new FromToHourMinuteTimePickerDialog(TchPhoneSetSetActivity.this, new FromToHourMinuteTimePickerDialog.DateTimeChosenListener() {
   					@Override
   					public void onDateTimeChosen(int fromHour,
   							int fromMinute, int toHour, int toMinute) {
   						if(fromHour > toHour || (fromHour == toHour && fromMinute > toMinute)){
   							showShortToast("开始时间不能大于结束时间");
   						}else{
   							schoolHomeTimeRange[shtIndex] = (fromHour<10 ? ("0" + fromHour) : fromHour) 
									+ ":" + (fromMinute<10 ? ("0" + fromMinute) : fromMinute) 
									+ "-" 
									+ (toHour<10 ? ("0" + toHour) : toHour)
									+ ":" + (toMinute<10 ? ("0" + toMinute) : toMinute);
   							schoolHomeTimeRangeTxts[shtIndex].setText(schoolHomeTimeRange[shtIndex]);
   						}
   					}
   				});
   				// Opens the picker at the range currently displayed, so the text must be
   				// "HH:MM-HH:MM" or the parsing below throws.
   				String[] fromTo = schoolHomeTimeRangeTxts[shtIndex].getText().toString().split("-");
   				String[] fromHm = fromTo[0].split(":");
   				String[] toHm = fromTo[1].split(":");
   				dateTimePickerDialog.updateDateTime(Integer.valueOf(fromHm[0]), Integer.valueOf(fromHm[1]), Integer.valueOf(toHm[0]), Integer.valueOf(toHm[1]));
   				dateTimePickerDialog.show();
   			}
         });
        }
        
        if(isAdd){
        	banjiS.setVisibility(View.VISIBLE);
        	banjiT.setVisibility(View.GONE);
        	// Each element is a String array with the class id at index 0 and the display name at
        	// index 1, as onDataSelect and the preselection below use.
        	Object[] banji = (Object[])getIntent().getSerializableExtra("banji");	//可以被设置的班级
        	final List<String[]> banjiList = new ArrayList<String[]>();
        	for(Object o : banji){
        		banjiList.add((String[])o);
        	}
        	
        	banjiS.setOnClickListener(new OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// The dialog is built once on first click and keeps the list captured here.
        			if (banjiDialog == null) {
        				//年级班级弹出框初始化
        				banjiDialog = new TchBanjiListBoxDialog(TchPhoneSetSetActivity.this, new OnDataSelectListener() {
        					@Override
        					public void onDataSelect(String[] selectedData) {
        						banjiS.setText(selectedData[1]);	//设置选择班级的文字显示
        						selectedBanjiId = selectedData[0];	//记录班级id
        					}
        				}, banjiList);
        			}
        			banjiDialog.show();
        		}
        					
        	});
        	
        	// Preselects the first class, so add mode expects at least one entry in the "banji"
        	// extra; save sends this id unless another class is picked.
        	banjiS.setText(((String[])banji[0])[1]);
        	selectedBanjiId = ((String[])banji[0])[0];
        }else{
        	banjiS.setVisibility(View.GONE);
        	banjiT.setVisibility(View.VISIBLE);
        	banjiT.setText(getIntent().getStringExtra("banjiName"));
        	// In edit mode the class cannot be changed; only its name is shown, and the record id
        	// is kept for save.
        	id = getIntent().getIntExtra("id", -1);
        	initEdit(getIntent().getStringExtra("phoneSetInfo"));
        }
        
        
        
        
        Button submit = (Button)findViewById(R.id.submit);
        submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}
	
	//初始化修改时的界面初始化
	private void initEdit(String phoneSetInfo){
		// One outer try covers the whole parse. If a key is missing, fields already applied stay,
		// and the later fields keep their defaults.
		try{
			JSONObject jo = new JSONObject(phoneSetInfo);
			// Only the value 1 turns the study-key switch on; any other integer leaves it off.
			studyForbiddenKeySwitchOpen = jo.getInt("studyforbiddenkey") == 1;
			studyForbiddenKeySwitch.setImageResource(studyForbiddenKeySwitchOpen ? R.drawable.set_open : R.drawable.set_close);
			
			String schooltimerange = jo.getString("schooltimerange");
			if(schooltimerange.length() > 0){
				// Each comma-separated item is "from-to" and fills slots i*2 and i*2+1. The count
				// is capped at 56 so the 112-slot array is not overrun, and a malformed item is
				// skipped without stopping the loop.
				String[] classTime = schooltimerange.split(",");
				int l =  classTime.length;
				if(l > 56) l = 56; // 最多只能有56项
				for(int i=0;i<l;i++){
					try{
						String[] fromTo = classTime[i].split("-");
						schoolTimeRange[i*2] = fromTo[0];
						schoolTimeRange[i*2+1] = fromTo[1];
					}catch(Exception e){}
				}
			}
			
			String schoolhometimerange = jo.getString("schoolhometimerange");
			if(schoolhometimerange.length() > 0){
				String[] timeRange = schoolhometimerange.split(",");
				int l = timeRange.length;
				// Extra ranges beyond the six rows are ignored; missing ones keep "00:00-00:00".
				if(l > 6) l = 6;
				for(int i=0;i<l;i++){
					try{
						schoolHomeTimeRange[i] = timeRange[i];
						schoolHomeTimeRangeTxts[i].setText(schoolHomeTimeRange[i]);
					}catch(Exception e){}
				}
			}
			
			String autotrunoffon = jo.getString("autotrunoffon");
			if(autotrunoffon.length() > 0){
				// The pipe is escaped because split takes a regex and a bare "|" would match the
				// empty string.
				String[] autotrunoffonA = autotrunoffon.split("\\|");
				// Items have the form "flag,kind,HH:MM". Kind 0 is a power-on time and any other
				// kind is power-off. The first item of each kind fills row 1 and later ones fill
				// row 2, each overwriting the previous. For example
				// "1,0,07:00|0,0,08:00|1,1,22:00" gives on row 1 at 07:00 (on), on row 2 at 08:00
				// (off) and off row 1 at 22:00 (on).
				boolean hasFirstOn = false, hasFirstOff = false;
				for(String atoo : autotrunoffonA){
					try{
						String[] s = atoo.split(",");
						int openClose = Integer.valueOf(s[0]);
						int onOff = Integer.valueOf(s[1]);
						boolean isOpen = (openClose == 1 ? true : false);
						if(onOff == 0){
							if(hasFirstOn){
								autoTurnOnTxt2.setText(s[2]);
								autoTurnOnSwitch2Open = isOpen;
								autoTurnOnSwitch2.setImageResource(autoTurnOnSwitch2Open ? R.drawable.set_open : R.drawable.set_close);
							}else{
								hasFirstOn = true;
								autoTurnOnTxt1.setText(s[2]);
								autoTurnOnSwitch1Open = isOpen;
								autoTurnOnSwitch1.setImageResource(autoTurnOnSwitch1Open ? R.drawable.set_open : R.drawable.set_close);
							}
						}else{
							if(hasFirstOff){
								autoTurnOffTxt2.setText(s[2]);
								autoTurnOffSwitch2Open = isOpen;
								autoTurnOffSwitch2.setImageResource(autoTurnOffSwitch2Open ? R.drawable.set_open : R.drawable.set_close);
							}else{
								hasFirstOff = true;
								autoTurnOffTxt1.setText(s[2]);
								autoTurnOffSwitch1Open = isOpen;
								autoTurnOffSwitch1.setImageResource(autoTurnOffSwitch1Open ? R.drawable.set_open : R.drawable.set_close);
							}
						}
					}catch(Exception e){}
				}
			}
		}catch(Exception e){
		}
	}
	

	
	
	/**
	 * weekDay (0–6) only selects what the shared dialog displays; the dialog was given the same
	 * schoolTimeRange array that save serializes.
	 */
	private void showSchoolTimeRangeDialog(int weekDay) {
		if (schoolTimeSetDialog == null) {
			schoolTimeSetDialog = new SchoolTimeSetDialog(this, schoolTimeRange);
		}
		schoolTimeSetDialog.updateShow(weekDay);
		schoolTimeSetDialog.show();
	}
	
	private void save(){
		String schoolTimeRangeS = "";
		// Joins the slots two at a time into "from-to" items separated by commas, e.g. "08:00",
		// "08:45", "00:00", "00:00" gives "08:00-08:45,00:00-00:00". This is the format initEdit
		// splits.
		for(int i=0,l=schoolTimeRange.length;i<l;i+=2){
			if(schoolTimeRangeS.length() > 0) schoolTimeRangeS += ",";
			schoolTimeRangeS += schoolTimeRange[i] + "-" + schoolTimeRange[i+1];
		}
		String schoolHomeTimeRangeS = "";
		for(int i=0,l=schoolHomeTimeRange.length;i<l;i++){
			if(schoolHomeTimeRangeS.length() > 0) schoolHomeTimeRangeS+= ",";
			schoolHomeTimeRangeS += schoolHomeTimeRange[i];
		}
		
		// Always emits four items in the order on1, on2, off1, off2, using the "flag,kind,HH:MM"
		// format that initEdit reads back, with kind 0 for on and 1 for off.
		String autoTrunOffOn = "" + (autoTurnOnSwitch1Open ? "1" : "0") + ",0," + autoTurnOnTxt1.getText() + "|"
				+ (autoTurnOnSwitch2Open ? "1" : "0") + ",0," + autoTurnOnTxt2.getText() + "|"
				+ (autoTurnOffSwitch1Open ? "1" : "0") + ",1," + autoTurnOffTxt1.getText() + "|"
				+ (autoTurnOffSwitch2Open ? "1" : "0") + ",1," + autoTurnOffTxt2.getText();
		
		// Starts from the application's token parameters; "s" then names the server operation, and
		// add and edit differ only in sending "toId" or "id".
		Map<String, String> paramsMap = ((ABDApplication)getApplication()).getJsonTokenMap(this);
		if(isAdd){
			paramsMap.put("s", "addPhoneSet");
			paramsMap.put("toId", selectedBanjiId);
		}else{
			paramsMap.put("s", "editPhoneSet");
			paramsMap.put("id", "" + id);
		}
		paramsMap.put("studyForbiddenKey", studyForbiddenKeySwitchOpen ? "1" : "0");
		paramsMap.put("schoolTimeRange", schoolTimeRangeS);
		paramsMap.put("autoTrunOffOn", autoTrunOffOn);
		paramsMap.put("schoolHomeTimeRange", schoolHomeTimeRangeS);
		
		new GKHttp(this).requestReJSONObjectAsync("https://www.school-portal.example/app/teacher/teacher.app", false, 1, paramsMap, new AsyncCallBack<JSONObject>(){

			@Override
			public void onHttpReturn(JSONObject result) {
				// A null result is treated as a network failure and the form stays open so the
				// user can retry.
				if(result == null){
					showShortToast(R.string.toast_http_fail2);
				}else{
					if(HttpReturnJsonUtil.isSuccess(result)){
						showShortToast("保存成功");
						// Only an add sets the refresh result code before finishing; an edit
						// finishes without one.
						if(isAdd) setResult(TchPhoneSetActivity.RESULT_CODE_REFRESH);
						finish();
					}else{
						showShortToast(HttpReturnJsonUtil.getErrorMsg(result));
					}
				}
			}
			
		});
	}
	
}
