// Stand-in for the payment SDK: a billing stand-in that takes no money and answers UNPAID. Every toPay reports
// onPayError(PAY_UNAVAILABLE, "支付未开通") to the listener on the main looper, unless a test has called
// setTestOutcome(...) first: that outcome is used for the next pay call only. Nothing in the app or the stand-ins
// calls setTestOutcome. It keeps the last pay mode and the order text the app passed (getLastPayMode(),
// getLastPayData()).
package com.jpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class JPay {

	public enum PayMode {
		WXPAY, ALIPAY
	}

	public interface JPayListener {
		void onPaySuccess();

		void onPayError(int error_code, String message);

		void onPayCancel();
	}

	/** What a test may make the next pay call answer. */
	public enum TestOutcome {
		PAID, FAILED, CANCELLED
	}

	public static final int PAY_UNAVAILABLE = -1;

	private static volatile TestOutcome nextOutcome;
	private static volatile PayMode lastPayMode;
	private static volatile String lastPayData;

	private JPay() {
	}

	public static JPay getIntance(Activity activity) {
		return new JPay();
	}

	public void toPay(PayMode mode, String payData, final JPayListener listener) {
		lastPayMode = mode;
		lastPayData = payData;
		final TestOutcome outcome = nextOutcome != null ? nextOutcome : TestOutcome.FAILED;
		nextOutcome = null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null) {
					return;
				}
				if (outcome == TestOutcome.PAID) {
					listener.onPaySuccess();
				} else if (outcome == TestOutcome.CANCELLED) {
					listener.onPayCancel();
				} else {
					listener.onPayError(PAY_UNAVAILABLE, "支付未开通");
				}
			}
		});
	}

	// ---- for tests only ----

	/** Makes the next toPay answer this outcome; later calls answer unpaid (FAILED) again. */
	public static void setTestOutcome(TestOutcome outcome) {
		nextOutcome = outcome;
	}

	public static PayMode getLastPayMode() {
		return lastPayMode;
	}

	public static String getLastPayData() {
		return lastPayData;
	}
}
