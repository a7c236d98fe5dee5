/*
 * Shows a popup with a tip message and cancel and submit buttons, built from the tdalertview
 * layout. The constructor only fills in the tip and handles the back and volume keys. The title
 * text, the title picture and both button actions are supplied afterwards through the setters, and
 * show then displays the dialog via the base class using the stored activity.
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

public class ConfirmDialog extends PopDialog {

	protected Activity context;

	private LinearLayout titlePicLL;

	private ImageView titlePic;

	private TextView titleTxt;

	/**
	 * The constructor sets no click handler on either button; each acts only once the caller
	 * passes one to setCancelListener or setSubmitListener, and closing the dialog from them is
	 * left to that listener.
	 */
	private TextView cancelB;

	private TextView submitB;

	public ConfirmDialog(Activity context, final String tip) {
		this.context = context;

		LinearLayout view = (LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.tdalertview, null);

		setView(view);

		titlePicLL = (LinearLayout) view.findViewById(R.id.titlePicLL);

		titlePic = (ImageView) view.findViewById(R.id.titlePic);
		titleTxt = (TextView) view.findViewById(R.id.titleTxt);

		TextView tipTV = (TextView) view.findViewById(R.id.tip);
		tipTV.setText(tip);

		cancelB = (TextView) view.findViewById(R.id.cancel);
		submitB = (TextView) view.findViewById(R.id.submit);

		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					ConfirmDialog.this.dismiss();
				} else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					AudioManager mAudioManager = (AudioManager) ConfirmDialog.this.context
							.getSystemService(Context.AUDIO_SERVICE);
					int currentVolume = mAudioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currentVolume - 1, AudioManager.FLAG_SHOW_UI);

				} else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					AudioManager mAudioManager = (AudioManager) ConfirmDialog.this.context
							.getSystemService(Context.AUDIO_SERVICE);
					int currentVolume = mAudioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currentVolume + 1, AudioManager.FLAG_SHOW_UI);
				}

				// Returning false means no key, back included, counts as consumed here.
				return false;
			}
		});
	}

	/**
	 * Besides setting the text, this switches titleTxt to VISIBLE.
	 */
	public void setTitleTxt(final String txt) {
		titleTxt.setText(txt);
		titleTxt.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the picture by making its containing titlePicLL visible, not the ImageView itself.
	 */
	public void setTitlePic(final int imgResource) {
		titlePic.setImageResource(imgResource);
		titlePicLL.setVisibility(View.VISIBLE);
	}

	public void setSubmitListener(View.OnClickListener listener) {
		submitB.setOnClickListener(listener);
	}

	public void setCancelListener(View.OnClickListener listener) {
		cancelB.setOnClickListener(listener);
	}

	public void show() {
		super.show(context);
	}
}
