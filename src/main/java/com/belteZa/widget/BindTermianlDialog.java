/*
 * Builds a popup dialog in which the user types a device number into the imei field and submits it
 * together with the stuId and pid given at construction. The constructor inflates the bindterminal
 * layout, hands it to setView and wires the cancel, submit and key handlers, while a subclass
 * supplies submit to act on the input. Input shorter than 15 characters shows the tip instead of
 * calling submit.
 */
package com.belteZa.widget;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.R;

public abstract class BindTermianlDialog extends PopDialog {

	/**
	 * Kept for the audio service lookup in the volume key branches and for show, which passes it
	 * to the base class.
	 */
	protected Activity context;

	public BindTermianlDialog(final Activity context, final String stuId,
			final String pid) {
		this.context = context;

		final LinearLayout view = (LinearLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.bindterminal, null);

		setView(view);
		final TextView cancelB = (TextView) view.findViewById(R.id.cancel);
		cancelB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BindTermianlDialog.this.dismiss();
			}
		});

		final EditText etImei = (EditText) view.findViewById(R.id.imei);
		final TextView tvTip = (TextView) view.findViewById(R.id.tip);
		final TextView submitB = (TextView) view.findViewById(R.id.submit);
		submitB.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String imei = etImei.getText().toString();
				// Only the length is checked, so 15 or more characters of any kind reach submit,
				// while 14 shows the tip and leaves the dialog open.
				if (imei.length() < 15) {
					tvTip.setText("请正确输入设备号！");
					tvTip.setVisibility(View.VISIBLE);
				} else {
					submit(imei, stuId, pid);
				}
			}
		});
		// The root view has to be focusable, touch mode included, for its key listener to receive
		// the back and volume keys.
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_BACK == keyCode
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					BindTermianlDialog.this.dismiss();
				} else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					// Volume keys step the music stream by one with the system volume UI, on the
					// down event of the key.
					AudioManager mAudioManager = (AudioManager) BindTermianlDialog.this.context
							.getSystemService(Context.AUDIO_SERVICE);
					int currentVolume = mAudioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currentVolume - 1, AudioManager.FLAG_SHOW_UI);

				} else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
					AudioManager mAudioManager = (AudioManager) BindTermianlDialog.this.context
							.getSystemService(Context.AUDIO_SERVICE);
					int currentVolume = mAudioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							currentVolume + 1, AudioManager.FLAG_SHOW_UI);
				}

				// Returning false marks no key as consumed, so back and volume events still pass
				// on to other handlers after this one.
				return false;
			}
		});
	}

	public abstract void submit(final String imei, final String stuId,
			final String pid);

	public void show() {
		super.show(context);
	}
}
