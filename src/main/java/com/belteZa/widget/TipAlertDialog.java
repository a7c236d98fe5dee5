/*
 * A PopDialog that shows a tip message with a cancel button, plus an optional title text and
 * picture. The title parts keep their layout-defined visibility until their setters make them
 * visible. The root view takes focus so its key listener can close the dialog on back and change
 * the music stream volume on the volume keys. show passes the stored activity to PopDialog.show.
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

public class TipAlertDialog extends PopDialog {
	protected Activity context;
	private TextView titleTxt;
	private ImageView titlePic;
	private LinearLayout titlePicLL;
	
	public TipAlertDialog(Activity context,String tip) {
		super();
		this.context=context;
		final LinearLayout view = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tipalertview, null);
		setView(view);
		titlePicLL=(LinearLayout)view.findViewById(R.id.titlePicLL);
		titlePic=(ImageView)view.findViewById(R.id.titlePic);
		titleTxt=(TextView)view.findViewById(R.id.titleTxt);
		final TextView tipTV=(TextView)view.findViewById(R.id.tip);
		tipTV.setText(tip);
		TextView cancelB=(TextView)view.findViewById(R.id.cancel);
		cancelB.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				dismiss();
			}
		});
		// The key listener receives keys only while the view can hold focus, including in touch
		// mode.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on ACTION_DOWN, so one press is handled once rather than on both down
                // and up.
                if(KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN){
                    dismiss();
                }else if (KeyEvent.KEYCODE_VOLUME_DOWN==keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    int  currentVolume  = mAudioManager. getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Moves the music stream one step from its current level. FLAG_SHOW_UI shows
                    // the system volume panel.
                    mAudioManager. setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume-1,  AudioManager.FLAG_SHOW_UI);
                }else if (KeyEvent.KEYCODE_VOLUME_UP==keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
                    AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    int  currentVolume  = mAudioManager. getStreamVolume(AudioManager.STREAM_MUSIC);
                    mAudioManager. setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume+1,  AudioManager.FLAG_SHOW_UI);
                }
                // Returns false, so key events are not consumed and still reach other handlers.
                return false;
            }
        });
	}
	
	public void setTitleTxt(String txt){
		titleTxt.setText(txt);
		// Makes only the text view visible, while setTitlePic reveals the picture's container
		// layout.
		titleTxt.setVisibility(View.VISIBLE);
	}
	
	public void setTitlePic(int imgResource){
		titlePic.setImageResource(imgResource);
		titlePicLL.setVisibility(View.VISIBLE);
	}
	
	public void show(){
		super.show(context);
	}
}
