/*
 * A confirm prompt built on PopDialog inflates tdalertview and shows the tip text. It offers
 * setters for an optional title text or picture and for the submit and cancel click handlers.
 * Cancel dismisses by default until setCancelListener replaces that handler, and submit does
 * nothing until setSubmitListener is called. A key listener on the root view dismisses the dialog
 * on Back and steps the music stream volume on the volume keys. show passes the stored activity to
 * PopDialog.
 */
package com.belteZa.widget;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.R;

public class TDAlertDialog extends PopDialog {

	protected Activity context;
	
	private LinearLayout titlePicLL;
	private ImageView titlePic;
	private TextView titleTxt;
	
	private TextView cancelB;

	private TextView submitB;
	
	public TDAlertDialog(Activity context,String tip) {
		this.context=context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.tdalertview,null);
		
		setView(view);
		titlePicLL=(LinearLayout) view.findViewById(R.id.titlePicLL);
		titlePic=(ImageView) view.findViewById(R.id.titlePic);
		titleTxt=(TextView) view.findViewById(R.id.titleTxt);
		TextView tipTV=(TextView) view.findViewById(R.id.tip);
		tipTV.setText(tip);
		
		cancelB=(TextView) view.findViewById(R.id.cancel);
		cancelB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TDAlertDialog.this.dismiss();
				
			}
		});
		
		submitB=(TextView) view.findViewById(R.id.submit);
		//return键处理
		view.setFocusable(true);
		// The root view needs focus in touch mode too, or its key listener would not receive key
		// events.
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the Back key's press, not its release, closes the dialog.
				if(KeyEvent.KEYCODE_BACK== keyCode && event.getAction()==KeyEvent.ACTION_DOWN){
					TDAlertDialog.this.dismiss();
				}
				else if(keyCode==  KeyEvent.KEYCODE_VOLUME_DOWN && event.getAction()==KeyEvent.ACTION_DOWN){
					AudioManager mAudioManager = (AudioManager)TDAlertDialog.this.context.getSystemService(Context.AUDIO_SERVICE);
					int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					// Volume moves one step per press: at volume 5, a down press sets 4.
					// FLAG_SHOW_UI displays the system volume panel.
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume-1, AudioManager.FLAG_SHOW_UI);
				}
				else if(keyCode==  KeyEvent.KEYCODE_VOLUME_UP && event.getAction()==KeyEvent.ACTION_DOWN){
					AudioManager mAudioManager = (AudioManager)TDAlertDialog.this.context.getSystemService(Context.AUDIO_SERVICE);
					int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume+1, AudioManager.FLAG_SHOW_UI);
				}
				// Returning false leaves every key event unconsumed, so it is still passed on
				// after the handling above.
				return false;
			}
		});
	}
	
	/**
	 * 设置标题（文字）
	 * @param txt
	 */
	public void setTitleTxt(String txt){
		titleTxt.setText(txt);
		titleTxt.setVisibility(View.VISIBLE);
	}
	/**
	 * 设置标题（图片）
	 * @param imgResource
	 */
	public void setTitlePic(int imgResource){
		titlePic.setImageResource(imgResource);
		titlePicLL.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 设置提交监听器
	 */
	public void setSubmitListener(View.OnClickListener listener){
		submitB.setOnClickListener(listener);
	}
	
	/**
	 * 设置取消监听器
	 */
	public void setCancelListener(View.OnClickListener listener){
		// This replaces the default dismiss handler, so a custom listener must dismiss the dialog
		// itself if that is wanted.
		cancelB.setOnClickListener(listener);
	}
	
	public void show(){
		super.show(context);
	}
	
	
}
