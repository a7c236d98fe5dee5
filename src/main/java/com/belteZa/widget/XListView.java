package com.belteZa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

/**
 * List with a pull-down header that asks for a refresh and a footer that asks for more items when
 * tapped. Header and footer are built in code.
 */
public class XListView extends ListView {
	public interface IXListViewListener {
		public void onRefresh();
		public void onLoadMore();
	}

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_REFRESHING = 2;
	// the finger moves this many times farther than the header grows
	private static final float OFFSET_RADIO = 1.8f;
	private static final int SCROLL_DURATION = 400;

	private IXListViewListener mListViewListener;
	private Scroller mScroller;
	private float mLastY = -1;

	// header: its height is the visible part, its content keeps a fixed height
	private LinearLayout mHeaderView;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private int mHeaderContentHeight;
	private int mHeaderState = STATE_NORMAL;
	private boolean mPullRefreshing = false;

	// footer: hidden (content GONE) while loading more is disabled
	private LinearLayout mFooterView;
	private LinearLayout mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	private boolean mIsFooterReady = false;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		initHeader(context);
		initFooter(context);
	}

	private int dip(float dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	private void initHeader(Context context) {
		mHeaderContentHeight = dip(60);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.HORIZONTAL);
		content.setGravity(Gravity.CENTER);

		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeaderProgress.setVisibility(View.GONE);
		LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressLp.rightMargin = dip(10);
		content.addView(mHeaderProgress, progressLp);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		mHeaderHint = new TextView(context);
		mHeaderHint.setText("下拉刷新");
		mHeaderHint.setTextSize(15);
		mHeaderHint.setTextColor(0xff666666);
		texts.addView(mHeaderHint);
		mHeaderTime = new TextView(context);
		mHeaderTime.setTextSize(12);
		mHeaderTime.setTextColor(0xff999999);
		mHeaderTime.setVisibility(View.GONE);
		texts.addView(mHeaderTime);
		content.addView(texts);

		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.BOTTOM);
		mHeaderView.addView(content, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mHeaderContentHeight));
		// a list measures a header row of height 0 as unbounded, so the row holds the header at its height
		mHeaderView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		LinearLayout headerRow = new LinearLayout(context);
		headerRow.addView(mHeaderView);
		addHeaderView(headerRow, null, false);
	}

	private void initFooter(Context context) {
		mFooterContent = new LinearLayout(context);
		mFooterContent.setOrientation(LinearLayout.HORIZONTAL);
		mFooterContent.setGravity(Gravity.CENTER);
		mFooterContent.setPadding(0, dip(12), 0, dip(12));

		mFooterProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mFooterProgress.setVisibility(View.GONE);
		LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressLp.rightMargin = dip(10);
		mFooterContent.addView(mFooterProgress, progressLp);

		mFooterHint = new TextView(context);
		mFooterHint.setText("查看更多");
		mFooterHint.setTextSize(15);
		mFooterHint.setTextColor(0xff666666);
		mFooterContent.addView(mFooterHint);
		mFooterContent.setVisibility(View.GONE);

		mFooterView = new LinearLayout(context);
		mFooterView.setOrientation(LinearLayout.VERTICAL);
		mFooterView.addView(mFooterContent, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEnablePullLoad && !mPullLoading) {
					startLoadMore();
				}
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// the footer is added once, before the first adapter
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterProgress.setVisibility(View.GONE);
			mFooterHint.setText("查看更多");
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("最近更新：" + time);
		mHeaderTime.setVisibility(View.VISIBLE);
	}

	private void startLoadMore() {
		mPullLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText("正在加载...");
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private void setHeaderState(int state) {
		if (state == mHeaderState) {
			return;
		}
		mHeaderState = state;
		if (state == STATE_REFRESHING) {
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderHint.setText("正在加载...");
		} else {
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderHint.setText(state == STATE_READY ? "松开刷新数据" : "下拉刷新");
		}
	}

	private int getHeaderVisibleHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
		lp.height = height < 0 ? 0 : height;
		mHeaderView.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (!mPullRefreshing) {
			setHeaderState(getHeaderVisibleHeight() > mHeaderContentHeight ? STATE_READY : STATE_NORMAL);
		}
		// keeps the header at the top while it grows
		setSelection(0);
	}

	/** Animates the header back to nothing, or to its full content while refreshing. */
	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		if (height == 0) {
			return;
		}
		if (mPullRefreshing && height <= mHeaderContentHeight) {
			return;
		}
		int finalHeight = mPullRefreshing ? mHeaderContentHeight : 0;
		mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (getFirstVisiblePosition() == 0 && (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (!mPullRefreshing && getHeaderVisibleHeight() > mHeaderContentHeight) {
					mPullRefreshing = true;
					setHeaderState(STATE_REFRESHING);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				}
				resetHeaderHeight();
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			setHeaderVisibleHeight(mScroller.getCurrY());
			postInvalidate();
		}
		super.computeScroll();
	}
}
