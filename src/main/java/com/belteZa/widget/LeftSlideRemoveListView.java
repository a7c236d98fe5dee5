package com.belteZa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List whose rows slide left under the finger to show their remove button. Works with a
 * LeftSlideRemoveAdapter; only one row stays open at a time.
 */
public class LeftSlideRemoveListView extends ListView {
	private LeftSlideRemoveAdapter.OnItemRemoveListener mListener;
	private int mTouchSlop;
	private float mDownX;
	private float mDownY;
	private int mDownScrollX;
	private boolean mSliding = false;
	// row under the finger and row left open
	private LeftSlideRemoveAdapter.SlideItemView mTouchItem;
	private LeftSlideRemoveAdapter.SlideItemView mOpenItem;

	public LeftSlideRemoveListView(Context context) {
		this(context, null);
	}

	public LeftSlideRemoveListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public LeftSlideRemoveListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof LeftSlideRemoveAdapter) {
			((LeftSlideRemoveAdapter) adapter).setOnItemRemoveListener(mListener);
		}
		super.setAdapter(adapter);
	}

	public void setOnItemRemoveListener(LeftSlideRemoveAdapter.OnItemRemoveListener listener) {
		mListener = listener;
		if (getAdapter() instanceof LeftSlideRemoveAdapter) {
			((LeftSlideRemoveAdapter) getAdapter()).setOnItemRemoveListener(listener);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (handleSlide(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean wasSliding = mSliding;
		if (handleSlide(ev)) {
			if (wasSliding) {
				return true;
			}
			// the slide starts: the list itself must not take it as a tap or a scroll
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Returns true while the gesture is a horizontal slide of a row (and for its last event).
	 * A down event may arrive twice (intercept, then touch); handling it is repeatable.
	 */
	private boolean handleSlide(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mSliding = false;
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTouchItem = null;
			int position = pointToPosition((int) mDownX, (int) mDownY);
			if (position != INVALID_POSITION) {
				View child = getChildAt(position - getFirstVisiblePosition());
				if (child instanceof LeftSlideRemoveAdapter.SlideItemView) {
					mTouchItem = (LeftSlideRemoveAdapter.SlideItemView) child;
					mDownScrollX = mTouchItem.getScrollX();
				}
			}
			if (mOpenItem != null && mOpenItem != mTouchItem) {
				mOpenItem.scrollTo(0, 0);
				mOpenItem = null;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mTouchItem == null) {
				return false;
			}
			float dx = ev.getX() - mDownX;
			if (!mSliding) {
				if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) {
					return false;
				}
				mSliding = true;
			}
			int x = mDownScrollX - (int) dx;
			x = Math.max(0, Math.min(x, mTouchItem.getRemoveWidth()));
			mTouchItem.scrollTo(x, 0);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mSliding) {
				return false;
			}
			mSliding = false;
			if (mTouchItem.getScrollX() > mTouchItem.getRemoveWidth() / 2) {
				mTouchItem.scrollTo(mTouchItem.getRemoveWidth(), 0);
				mOpenItem = mTouchItem;
			} else {
				mTouchItem.scrollTo(0, 0);
				mOpenItem = null;
			}
			return true;
		default:
			return false;
		}
	}
}
