// Stand-in for the speech SDK's set-up: no service; createUtility keeps the parameter string it was given
// (read back with getParams()).
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	private static volatile SpeechUtility utility;

	private final String params;

	private SpeechUtility(String params) {
		this.params = params;
	}

	public static SpeechUtility createUtility(Context context, String params) {
		utility = new SpeechUtility(params);
		return utility;
	}

	/** The last utility created, or null (for a test). */
	public static SpeechUtility getUtility() {
		return utility;
	}

	public String getParams() {
		return params;
	}
}
