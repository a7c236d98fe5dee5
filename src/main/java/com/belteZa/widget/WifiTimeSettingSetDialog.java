/*
 * Builds a popup for editing one scheduled slot: a "HH:MM-HH:MM" range label and seven day labels
 * that toggle on tap, all seeded from the constructor's values. Tapping the label opens a from/to
 * picker seeded by parsing the label, and the picker's callback rewrites the label only for
 * ordered ranges. Each day label keeps its on/off state in its view tag, and the submit button
 * folds the tags into a bitmask for the abstract submit.
 */
package com.belteZa.widget;

import android.app.Activity;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.R;
import com.belteZa.widget.time.FromToHourMinuteTimePickerDialog;

public abstract class WifiTimeSettingSetDialog extends PopDialog  {

	/**
	 * Activity used for the picker, the audio service and PopDialog.show.
	 */
	private Activity context;
	private TextView clockTimeTxt;
	private TextView[] weekDayTxts;
	/**
	 * Passed unchanged to submit.
	 */
	private int index;
	public WifiTimeSettingSetDialog(Activity context,String clockTimeValue,int weekDay,final int index){
		this.context = context;
		this.index = index;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout view = (LinearLayout)inflater.inflate(R.layout.wifitimesettingsetview, null);
		setView(view);
		
		clockTimeTxt = (TextView)view.findViewById(R.id.clockTimeTxt);
		// Precondition: clockTimeValue needs the "H:M-H:M" shape, because the click handler below
		// splits and parses it.
		clockTimeTxt.setText(clockTimeValue);
		clockTimeTxt.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// A new picker is built on each tap, so it always starts from the label's current
				// text.
				FromToHourMinuteTimePickerDialog dateTimePickerDialog = new FromToHourMinuteTimePickerDialog(WifiTimeSettingSetDialog.this.context, new FromToHourMinuteTimePickerDialog.DateTimeChosenListener(){
					// A rejected range, such as 09:00 to 08:30 or 08:30 to 08:30, leaves the label
					// unchanged and shows no message.
					public void  onDateTimeChosen(int fromHour,int fromMinute,int toHour,int toMinute) {
						// only accept ranges where the end lies after the start
						if(fromHour > toHour || (fromHour == toHour && fromMinute >= toMinute)){
							
						}
						else{
							// Values below 10 get a leading zero, so 7, 5, 18, 0 becomes
							// "07:05-18:00", the shape the parsing below expects.
							clockTimeTxt.setText( ( fromHour < 10 ? "0" + fromHour : fromHour ) +":" + ( fromMinute < 10 ? "0" + fromMinute : fromMinute ) + "-" + ( toHour < 10 ? "0" + toHour : toHour ) +":" + ( toMinute < 10 ? "0" + toMinute : toMinute ) );
						}
					}
				});
				// Text without a "-" or ":" would throw here, from array indexing or from
				// Integer.valueOf.
				String[] fromTo = clockTimeTxt.getText().toString().split("-");
				String[] fromHm = fromTo[0].split(":");
				String[] toHm = fromTo[1].split(":");
				dateTimePickerDialog.updateDateTime(Integer.valueOf(fromHm[0]), Integer.valueOf(fromHm[1]), Integer.valueOf(toHm[0]),Integer.valueOf(toHm[1]) );
				dateTimePickerDialog.show();
			}
		});
		
		weekDayTxts = new TextView[]{(TextView)view.findViewById(R.id.weekDayTxt1),
									(TextView)view.findViewById(R.id.weekDayTxt2),
									(TextView)view.findViewById(R.id.weekDayTxt3),
									(TextView)view.findViewById(R.id.weekDayTxt4),
									(TextView)view.findViewById(R.id.weekDayTxt5),
									(TextView)view.findViewById(R.id.weekDayTxt6),
									(TextView)view.findViewById(R.id.weekDayTxt7)};
		// Tag 0 means off and 1 means on; every label starts off, and the bitmask below turns some
		// on.
		for(final TextView weekDayTxt:weekDayTxts){
			weekDayTxt.setTag(0);
			weekDayTxt.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// Each tap flips the tag and switches the text colour with it, so colour and
					// tag stay in step.
					if( (Integer)weekDayTxt.getTag() == 1 ){
						weekDayTxt.setTextColor(0xff404040);
						weekDayTxt.setTag(0);
					}
					else{
						weekDayTxt.setTextColor(0xff1ba2fe);
						weekDayTxt.setTag(1);
					}
				}
			});
		}
		// Bit i of weekDay turns on weekDayTxts[i], e.g. weekDay 5 (binary 101) turns on the first
		// and third labels; bits above the seventh are ignored.
		if ((weekDay&0x00000001) == 0x00000001){
			weekDayTxts[0].setTextColor(0xff1ba2fe);
			weekDayTxts[0].setTag(1);
		}
		if ((weekDay&0x00000002) == 0x00000002){
			weekDayTxts[1].setTextColor(0xff1ba2fe);
			weekDayTxts[1].setTag(1);
		}
		if ((weekDay&0x00000004) == 0x00000004){
			weekDayTxts[2].setTextColor(0xff1ba2fe);
			weekDayTxts[2].setTag(1);
		}
		if ((weekDay&0x00000008) == 0x00000008){
			weekDayTxts[3].setTextColor(0xff1ba2fe);
			weekDayTxts[3].setTag(1);
		}
		if ((weekDay&0x00000010) == 0x00000010){
			weekDayTxts[4].setTextColor(0xff1ba2fe);
			weekDayTxts[4].setTag(1);
		}
		if ((weekDay&0x00000020) == 0x00000020){
			weekDayTxts[5].setTextColor(0xff1ba2fe);
			weekDayTxts[5].setTag(1);
		}
		if ((weekDay&0x00000040) == 0x00000040){
			weekDayTxts[6].setTextColor(0xff1ba2fe);
			weekDayTxts[6].setTag(1);
		}
		
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				WifiTimeSettingSetDialog.this.dismiss();
			}
		});
		
		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Uses the same bit-to-label mapping as the constructor, so an unchanged selection
				// returns the same mask; the compound += casts Math.pow's double back to int, e.g.
				// labels 0 and 2 give 1 + 4 = 5.
				int weekDaySelected = 0;
				for (int i=0, l=weekDayTxts.length; i < l; i++) {
				   if( (Integer)weekDayTxts[i].getTag() == 1 ){
						weekDaySelected += Math.pow(2, i);
					}
				}
				// This handler does not dismiss the dialog.
				submit(clockTimeTxt.getText().toString(),weekDaySelected,index);
			}
		});
		
		// A view gets key events only while it holds focus, hence both flags.
		view.setFocusable(true); 
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the back key's ACTION_DOWN dismisses the dialog.
				if( KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN ){
					WifiTimeSettingSetDialog.this.dismiss();
				}
				else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					AudioManager mAudioManager = (AudioManager)WifiTimeSettingSetDialog.this.context.getSystemService(context.AUDIO_SERVICE);
					int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Lowers the music stream by one step and shows the system volume UI; the
					// volume-up branch mirrors this.
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume - 1, AudioManager.FLAG_SHOW_UI);
				}
				else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					AudioManager mAudioManager = (AudioManager)WifiTimeSettingSetDialog.this.context.getSystemService(context.AUDIO_SERVICE);
					int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume + 1, AudioManager.FLAG_SHOW_UI);
				}
				// Returning false leaves every key event unconsumed.
				return false;
			}
		});
		
	}

	/**
	 * Receives the label text as shown, the weekday bitmask and the constructor's index.
	 */
	public abstract void submit(String clockTime,int weekDay,int index);
	
	public void show() {
		super.show(context);
	}
	
}
