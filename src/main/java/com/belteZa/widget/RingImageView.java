/*
 * Image view that serves as a play control for a shared MediaPlayerRingEx and shows an animation
 * while its sound runs. play passes this view as the listener, so playing again from the same view
 * toggles its sound off. play does nothing until setMediaPlayerEx is called.
 */
package com.belteZa.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.belteZa.R;

public class RingImageView extends ImageView implements MediaPlayerRingEx.MediaPlayerRingExListener {
	private MediaPlayerRingEx mediaPlayerEx;

	public RingImageView(Context context) {
		this(context, null);
	}
	public RingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Starts in the idle state showing the static voice icon.
		showPlayStop();
	}

	public void play(int soundId) {
		if (mediaPlayerEx != null) {
			mediaPlayerEx.play(soundId, this);
		}
	}

	public void setMediaPlayerEx(MediaPlayerRingEx mediaPlayerEx) {
		this.mediaPlayerEx = mediaPlayerEx;
	}

	@Override
	public void showPlayStart() {
		setBackgroundResource(R.drawable.leftvoicing_draw);
		((AnimationDrawable)getBackground()).start();
		// Clearing the foreground image lets the animated background show through.
		this.setImageResource(0);
	}

	@Override
	public void showPlayStop() {
		AnimationDrawable animationDrawable = (AnimationDrawable)getBackground();
		if (animationDrawable != null) {
			animationDrawable.stop();
			setBackgroundResource(0);
		}
		this.setImageResource(R.drawable.leftvoice);
	}

}
