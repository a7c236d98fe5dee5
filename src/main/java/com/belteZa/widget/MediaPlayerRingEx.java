/*
 * Plays raw sound resources through one MediaPlayer and tells a listener when its sound starts and
 * stops. Only one listener is current at a time. play() either toggles that listener's sound off
 * or replaces it with a new one. Completion, stop() and release() each report the stop and clear
 * the listener.
 */
package com.belteZa.widget;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class MediaPlayerRingEx {
	public interface MediaPlayerRingExListener {
		public void showPlayStart();
		public void showPlayStop();
	}
	private Context context;
	private MediaPlayer mediaPlayer;
	/**
	 * The listener whose sound is currently loaded; null means none is tracked.
	 */
	private MediaPlayerRingExListener listener;

	public MediaPlayerRingEx(Context context) {
		super();
		this.context = context;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
		    public void onCompletion(MediaPlayer mediaPlayer) {
		    	if (listener != null) {
			    	listener.showPlayStop();
		    		listener = null;
		    	}
		    }
		});
	}

	public void play(int soundId, MediaPlayerRingExListener listener) {
		if (listener != null) {
			boolean isPlaying = false;
			if (mediaPlayer.isPlaying()) {
				isPlaying = true;
				mediaPlayer.pause();
				if (this.listener != null) {
					this.listener.showPlayStop();
				}
			}
			// A repeat call acts as a toggle: with A playing, play(x, A) pauses, reports stop to A
			// and clears it. play(y, B) instead pauses A, reports stop to A, then loads y for B.
			if (isPlaying && this.listener == listener) {
				this.listener = null;
			}
			else {
				this.listener = listener;
				mediaPlayer.reset();
		        try {
					AssetFileDescriptor fileDescriptor = context.getResources().openRawResourceFd(soundId);
			        mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());//播放文件
			        fileDescriptor.close();
			        mediaPlayer.prepare();
			        listener.showPlayStart();
			        mediaPlayer.start();
				} catch (Exception e) {
					// A failed load or prepare reports stop so the listener does not stay in its
					// playing state.
					if (listener != null) {
						listener.showPlayStop();
					}
				}
			}
		}
	}

	public boolean stop() {
		boolean isStop = false;
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			if (listener != null) {
				listener.showPlayStop();
				listener = null;
			}
			isStop = true;
		}
		return isStop;
	}

	public void release() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			if (listener != null) {
				listener.showPlayStop();
				listener = null;
			}
		}
		mediaPlayer.release();
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}
}
