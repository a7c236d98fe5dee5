// Stand-in for the push service: no connection. It keeps init / debug mode and the alias and tags the app sets in
// statics a test can read (getAlias(), getTags(), isInitialized()), and names the broadcast actions the manifest
// registers JpushReceiver for and the extra that carries a message. A push is delivered by broadcasting an Intent
// with ACTION_MESSAGE_RECEIVED and the text in EXTRA_MESSAGE.
package cn.jpush.android.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {

	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.api.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.api.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.api.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.api.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.api.RICHPUSH_CALLBACK";

	public static final String EXTRA_MESSAGE = "cn.jpush.android.api.EXTRA_MESSAGE";

	private static volatile boolean initialized;
	private static volatile boolean debugMode;
	private static volatile String alias;
	private static volatile Set<String> tags;

	private JPushInterface() {
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		initialized = true;
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	/** A null alias or null tags leave the kept value as it is; the callback, if any, gets code 0. */
	public static void setAliasAndTags(Context context, String newAlias, Set<String> newTags,
			final TagAliasCallback callback) {
		if (newAlias != null) {
			alias = newAlias;
		}
		if (newTags != null) {
			tags = Collections.unmodifiableSet(new LinkedHashSet<String>(newTags));
		}
		if (callback != null) {
			final String a = alias;
			final Set<String> t = tags;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.gotResult(0, a, t);
				}
			});
		}
	}

	// ---- read-back for tests ----

	public static String getAlias() {
		return alias;
	}

	public static Set<String> getTags() {
		return tags;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static boolean isDebugMode() {
		return debugMode;
	}
}
