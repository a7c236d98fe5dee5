// Stand-in for the speech SDK's text-to-speech: makes no sound. It keeps the parameters the app sets and the last
// text it was asked to speak (getLastSpokenText()), and reports onSpeakBegin then onCompleted(null) to the
// listener on the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

	private static volatile SpeechSynthesizer synthesizer;
	private static volatile String lastSpokenText;

	private final Map<String, String> parameters = new HashMap<String, String>();

	private SpeechSynthesizer() {
	}

	public static SpeechSynthesizer createSynthesizer(Context context, final InitListener listener) {
		synthesizer = new SpeechSynthesizer();
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onInit(0);
				}
			});
		}
		return synthesizer;
	}

	/** The last synthesizer created, or null. */
	public static SpeechSynthesizer getSynthesizer() {
		return synthesizer;
	}

	public boolean setParameter(String key, String value) {
		synchronized (parameters) {
			parameters.put(key, value);
		}
		return true;
	}

	/** Returns 0 (started). */
	public int startSpeaking(String text, final SynthesizerListener listener) {
		lastSpokenText = text;
		if (listener != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onSpeakBegin();
					listener.onCompleted(null);
				}
			});
		}
		return 0;
	}

	// ---- read-back for tests ----

	public String getParameter(String key) {
		synchronized (parameters) {
			return parameters.get(key);
		}
	}

	public static String getLastSpokenText() {
		return lastSpokenText;
	}
}
