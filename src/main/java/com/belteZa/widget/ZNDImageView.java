package com.belteZa.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Picture viewer: a bitmap given with setImageBitmap(Bitmap, int, int) is fitted and centred in
 * that area, then can be zoomed with two fingers (up to MAX_SCALE times the fit) and dragged.
 */
public class ZNDImageView extends ImageView {
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final float MAX_SCALE = 4f;

	private final Matrix mMatrix = new Matrix();
	private final Matrix mSavedMatrix = new Matrix();
	private final Matrix mInitMatrix = new Matrix();
	private final PointF mStart = new PointF();
	private final PointF mMid = new PointF();
	private final float[] mValues = new float[9];
	private float mOldDist;
	private int mMode = NONE;
	private float mInitScale = 1f;
	private int mAreaWidth;
	private int mAreaHeight;
	private int mBitmapWidth;
	private int mBitmapHeight;
	// only a bitmap given with its area can be zoomed
	private boolean mZoomable = false;

	public ZNDImageView(Context context) {
		super(context);
	}

	public ZNDImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZNDImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImageBitmap(Bitmap bm, int width, int height) {
		super.setImageBitmap(bm);
		if (bm == null) {
			mZoomable = false;
			return;
		}
		mAreaWidth = width;
		mAreaHeight = height;
		mBitmapWidth = bm.getWidth();
		mBitmapHeight = bm.getHeight();
		mInitScale = Math.min((float) width / mBitmapWidth, (float) height / mBitmapHeight);
		mInitMatrix.setScale(mInitScale, mInitScale);
		mInitMatrix.postTranslate((width - mBitmapWidth * mInitScale) / 2, (height - mBitmapHeight * mInitScale) / 2);
		mMatrix.set(mInitMatrix);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(mMatrix);
		mZoomable = true;
	}

	/** Whether the picture is zoomed or moved away from its fitted place. */
	public boolean isChanged() {
		if (!mZoomable) {
			return false;
		}
		mMatrix.getValues(mValues);
		float scale = mValues[Matrix.MSCALE_X];
		float x = mValues[Matrix.MTRANS_X];
		float y = mValues[Matrix.MTRANS_Y];
		mInitMatrix.getValues(mValues);
		return Math.abs(scale - mValues[Matrix.MSCALE_X]) > 0.001f || Math.abs(x - mValues[Matrix.MTRANS_X]) > 1f
				|| Math.abs(y - mValues[Matrix.MTRANS_Y]) > 1f;
	}

	/** Puts the picture back to its fitted place. */
	public void zndBack() {
		mMatrix.set(mInitMatrix);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mZoomable) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mSavedMatrix.set(mMatrix);
			mStart.set(event.getX(), event.getY());
			mMode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mOldDist = spacing(event);
			if (mOldDist > 10f) {
				mSavedMatrix.set(mMatrix);
				mMid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mMode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMode == DRAG) {
				mMatrix.set(mSavedMatrix);
				mMatrix.postTranslate(event.getX() - mStart.x, event.getY() - mStart.y);
			} else if (mMode == ZOOM && event.getPointerCount() > 1) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					mMatrix.set(mSavedMatrix);
					mSavedMatrix.getValues(mValues);
					float scale = newDist / mOldDist;
					float maxScale = mInitScale * MAX_SCALE / mValues[Matrix.MSCALE_X];
					mMatrix.postScale(Math.min(scale, maxScale), Math.min(scale, maxScale), mMid.x, mMid.y);
				}
			}
			keepInArea();
			setImageMatrix(mMatrix);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mMode = NONE;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMode = NONE;
			mMatrix.getValues(mValues);
			if (mValues[Matrix.MSCALE_X] < mInitScale) {
				zndBack();
			}
			break;
		default:
			break;
		}
		return true;
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Centres the picture on an axis where it is smaller than the area, else leaves no gap at the edges. */
	private void keepInArea() {
		RectF rect = new RectF(0, 0, mBitmapWidth, mBitmapHeight);
		mMatrix.mapRect(rect);
		float dx = 0;
		float dy = 0;
		if (rect.width() <= mAreaWidth) {
			dx = (mAreaWidth - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < mAreaWidth) {
			dx = mAreaWidth - rect.right;
		}
		if (rect.height() <= mAreaHeight) {
			dy = (mAreaHeight - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < mAreaHeight) {
			dy = mAreaHeight - rect.bottom;
		}
		mMatrix.postTranslate(dx, dy);
	}
}
