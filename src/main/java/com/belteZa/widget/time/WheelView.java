package com.belteZa.widget.time;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel showing the items of a WheelAdapter, the current one in the highlighted middle
 * band. Dragging or flinging moves the items; the wheel then settles on the item nearest the
 * middle, which becomes the current item.
 */
public class WheelView extends View {
	/** Highlight band, current item text, other items text */
	private static final int BAND_COLOR = 0x2233B5E5;
	private static final int CURRENT_TEXT_COLOR = 0xFF000000;
	private static final int ITEMS_TEXT_COLOR = 0xFF999999;
	private static final int TEXT_SIZE_SP = 18;
	private static final int VISIBLE_ITEMS = 5;
	private static final int SCROLL_STEP_DELAY = 16;
	private static final int JUSTIFY_DURATION = 200;

	private WheelAdapter adapter;
	private int currentItem = 0;
	/** Pixels the items are moved down from their resting place, within (-itemHeight, itemHeight) */
	private int scrollingOffset = 0;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	private int itemHeight;
	private int padding;

	private final Scroller scroller;
	private VelocityTracker velocityTracker;
	private int minFlingVelocity;
	private float lastTouchY;
	private int lastScrollY;
	private boolean scrolling = false;
	private boolean justifying = false;

	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
				getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.CENTER);
		bandPaint.setColor(BAND_COLOR);
		itemHeight = (int) (paint.getTextSize() * 2);
		padding = itemHeight / 3;
		scroller = new Scroller(context);
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	/**
	 * Keeps the current index, moved into the new range when it falls outside.
	 */
	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		scrollingOffset = 0;
		setCurrent(currentItem);
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * The index is moved into 0..count-1.
	 */
	public void setCurrentItem(int index) {
		scroller.forceFinished(true);
		scrollingOffset = 0;
		setCurrent(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	private void setCurrent(int index) {
		int count = getItemsCount();
		if (index >= count) {
			index = count - 1;
		}
		if (index < 0) {
			index = 0;
		}
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener l : changingListeners) {
				l.onChanged(this, old, currentItem);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float maxWidth = 0;
		for (int i = 0; i < getItemsCount(); i++) {
			String item = adapter.getItem(i);
			if (item != null) {
				maxWidth = Math.max(maxWidth, paint.measureText(item));
			}
		}
		int width = (int) maxWidth + padding * 2 + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int centerY = getHeight() / 2;
		float centerX = getWidth() / 2f;
		canvas.drawRect(0, centerY - itemHeight / 2, getWidth(), centerY + itemHeight / 2, bandPaint);
		int count = getItemsCount();
		int half = getHeight() / itemHeight / 2 + 1;
		float textOffset = -(paint.descent() + paint.ascent()) / 2;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			if (i < 0 || i >= count) {
				continue;
			}
			String item = adapter.getItem(i);
			if (item == null) {
				continue;
			}
			int y = centerY + (i - currentItem) * itemHeight + scrollingOffset;
			boolean current = Math.abs(y - centerY) < itemHeight / 2;
			paint.setColor(current ? CURRENT_TEXT_COLOR : ITEMS_TEXT_COLOR);
			paint.setTypeface(current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
			canvas.drawText(item, centerX, y + textOffset, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				scroller.forceFinished(true);
				removeCallbacks(scrollStep);
				lastTouchY = event.getY();
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int dy = (int) (event.getY() - lastTouchY);
				if (dy != 0) {
					startScrolling();
					doScroll(dy);
					lastTouchY += dy;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				velocityTracker.computeCurrentVelocity(1000);
				int velocity = (int) velocityTracker.getYVelocity();
				velocityTracker.recycle();
				velocityTracker = null;
				if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(velocity) > minFlingVelocity) {
					startScrolling();
					justifying = false;
					lastScrollY = 0;
					scroller.fling(0, 0, 0, velocity, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
					removeCallbacks(scrollStep);
					postDelayed(scrollStep, SCROLL_STEP_DELAY);
				} else {
					justify();
				}
				break;
		}
		return true;
	}

	/**
	 * Moves the items by delta pixels, changing the current item for every whole item passed. The
	 * wheel stops at its first and last items.
	 */
	private void doScroll(int delta) {
		scrollingOffset += delta;
		int last = getItemsCount() - 1;
		int pos = Math.max(0, Math.min(last, currentItem - scrollingOffset / itemHeight));
		int offset = scrollingOffset - (currentItem - pos) * itemHeight;
		boolean atEdge = (pos == 0 && offset > 0) || (pos == last && offset < 0);
		setCurrent(pos);
		scrollingOffset = atEdge ? 0 : offset;
		if (atEdge) {
			scroller.forceFinished(true);
		}
		invalidate();
	}

	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			if (more && !scroller.isFinished()) {
				postDelayed(this, SCROLL_STEP_DELAY);
			} else if (justifying) {
				justifying = false;
				finishScrolling();
			} else {
				justify();
			}
		}
	};

	/**
	 * Settles on the item nearest the middle.
	 */
	private void justify() {
		int delta;
		if (scrollingOffset > itemHeight / 2) {
			delta = itemHeight - scrollingOffset;
		} else if (scrollingOffset < -itemHeight / 2) {
			delta = -itemHeight - scrollingOffset;
		} else {
			delta = -scrollingOffset;
		}
		if (delta == 0) {
			finishScrolling();
			return;
		}
		justifying = true;
		lastScrollY = 0;
		scroller.startScroll(0, 0, 0, delta, JUSTIFY_DURATION);
		removeCallbacks(scrollStep);
		postDelayed(scrollStep, SCROLL_STEP_DELAY);
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener l : scrollingListeners) {
				l.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	/**
	 * The WheelViews of the layout in layout order, from index from, n of them. Wheels the layout
	 * lacks are created in a new row placed above the layout's last child (the buttons).
	 */
	static WheelView[] findWheels(LinearLayout layout, int from, int n) {
		List<WheelView> found = new ArrayList<WheelView>();
		collectWheels(layout, found);
		WheelView[] wheels = new WheelView[n];
		LinearLayout row = null;
		for (int i = 0; i < n; i++) {
			if (from + i < found.size()) {
				wheels[i] = found.get(from + i);
			} else {
				if (row == null) {
					row = new LinearLayout(layout.getContext());
					row.setOrientation(LinearLayout.HORIZONTAL);
					layout.addView(row, Math.max(0, layout.getChildCount() - 1));
				}
				wheels[i] = new WheelView(layout.getContext());
				row.addView(wheels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
		}
		return wheels;
	}

	private static void collectWheels(View view, List<WheelView> found) {
		if (view instanceof WheelView) {
			found.add((WheelView) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectWheels(group.getChildAt(i), found);
			}
		}
	}
}
