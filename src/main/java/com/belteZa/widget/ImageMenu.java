/*
 * Shows a full-window popup menu with a photo button, a local button and a cancel button, placed
 * at the bottom centre of a parent view. The caller wires the two action buttons through the
 * setters. Cancel, or any touch released outside the menu panel, dismisses the popup. show()
 * records the visible window size, and the touch interceptor later checks each release against a
 * panel box derived from that size, so show() must run before those bounds mean anything.
 */
package com.belteZa.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.belteZa.R;

public class ImageMenu {
	private Activity activity;
	private PopupWindow pop;

	private LinearLayout menuLayout;
	private Button photoB;
	private Button localB;
	private Button cancelB;

	private int viewWidth = 0;
	private int viewHeight = 0;

	public ImageMenu(Activity activity) {
		this.activity = activity;

		View view = activity.getLayoutInflater().inflate(R.layout.imagemenu, null);
		// The -1 width and height are MATCH_PARENT, so the popup covers the window and taps
		// outside the panel still reach its own views, where the interceptor sees them.
		this.pop = new PopupWindow(view, -1, -1);
		this.pop.setOutsideTouchable(false); // 控制点击弹出窗口外部区域不会自动关闭它
		this.pop.setBackgroundDrawable(new BitmapDrawable()); // 支持后退键
		this.pop.setFocusable(true); // 给它一个焦点
		this.pop.setTouchInterceptor(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Action 1 is MotionEvent.ACTION_UP, so the bounds check runs once per
						// released touch.
						if (1 == event.getAction()) {
							Rect rect = new Rect();
							menuLayout.getDrawingRect(rect);
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)menuLayout.getLayoutParams();
							float tempX = event.getX();
							float tempY = event.getY();
							int h = 0;
							// The panel is treated as horizontally centred: with viewWidth 1080
							// and a panel 900 wide, h is 90 and x from 90 to 990 counts as inside.
							h = (viewWidth - rect.width()) / 2;
							// Vertically the panel sits bottomMargin above the bottom of the
							// visible height; a release above, below, left or right of that box
							// closes the popup.
							if (tempY < viewHeight - rect.height() - params.bottomMargin
									|| tempY > viewHeight - params.bottomMargin
									|| tempX < h
									|| tempX > rect.width() + h) {
								if (pop.isShowing()) {
									pop.dismiss();
								}
							}
						}
						// Returning false lets the popup still deliver the touch, so the buttons
						// inside the panel keep receiving clicks.
						return false;
					}
				});

		// The interceptor above reads menuLayout only when a touch arrives, which happens after
		// this assignment.
		this.menuLayout = (LinearLayout)view.findViewById(R.id.menulayout);
		this.photoB = (Button)view.findViewById(R.id.photo);
		this.localB = (Button)view.findViewById(R.id.local);
		this.cancelB = ((Button)view.findViewById(R.id.cancel));
		this.cancelB.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void show(View parent) {
		View view = this.activity.getWindow().findViewById(android.R.id.content);
		Rect frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);
		viewWidth = frame.width();
		viewHeight = frame.height();
		pop.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	public void dismiss() {
		pop.dismiss();
	}

	public void setPhotoListener(android.view.View.OnClickListener onClickListener) {
		photoB.setOnClickListener(onClickListener);
	}

	public void setLocalListener(android.view.View.OnClickListener onClickListener) {
		localB.setOnClickListener(onClickListener);
	}
}
