package com.belteZa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Bar chart of the steps of the last seven days. Values come newest first (index 0 = today) and
 * are drawn oldest on the left, today on the right, each with its count above and its date
 * ("MM-dd") below.
 */
public class StepChartView extends View {
	private static final int DAYS = 7;

	private int[] mValues = new int[DAYS];
	private final String[] mLabels = new String[DAYS];
	private Paint mBarPaint;
	private Paint mTextPaint;
	private Paint mLinePaint;
	private float mTextSize;

	public StepChartView(Context context) {
		this(context, null);
	}

	public StepChartView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StepChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());

		mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBarPaint.setColor(0xff1ba2fe);
		mBarPaint.setStyle(Paint.Style.FILL);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(0xff666666);
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setColor(0xffcccccc);
		mLinePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));

		setLabels();
	}

	/** values: the seven days' steps, index 0 = today. */
	public void setValues(int[] values) {
		mValues = values.clone();
		setLabels();
		invalidate();
	}

	private void setLabels() {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd", Locale.CHINA);
		Calendar calendar = Calendar.getInstance();
		for (int i = 0; i < DAYS; i++) {
			mLabels[i] = format.format(calendar.getTime());
			calendar.add(Calendar.DAY_OF_MONTH, -1);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int defaultHeight = (int) (180 * getResources().getDisplayMetrics().density + 0.5f);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(defaultHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float chartTop = getPaddingTop() + mTextSize * 1.5f;
		float chartBottom = getHeight() - getPaddingBottom() - mTextSize * 2f;
		if (right <= left || chartBottom <= chartTop) {
			return;
		}
		int max = 0;
		for (int i = 0; i < DAYS && i < mValues.length; i++) {
			max = Math.max(max, mValues[i]);
		}
		float slot = (right - left) / DAYS;
		float barWidth = slot * 0.5f;
		canvas.drawLine(left, chartBottom, right, chartBottom, mLinePaint);
		for (int s = 0; s < DAYS; s++) {
			int i = DAYS - 1 - s;
			int value = i < mValues.length ? mValues[i] : 0;
			float centerX = left + slot * (s + 0.5f);
			float barHeight = max > 0 ? (chartBottom - chartTop) * value / max : 0;
			if (barHeight > 0) {
				canvas.drawRect(centerX - barWidth / 2, chartBottom - barHeight, centerX + barWidth / 2, chartBottom,
						mBarPaint);
			}
			canvas.drawText(String.valueOf(value), centerX, chartBottom - barHeight - mTextSize * 0.4f, mTextPaint);
			canvas.drawText(mLabels[i], centerX, chartBottom + mTextSize * 1.4f, mTextPaint);
		}
	}
}
