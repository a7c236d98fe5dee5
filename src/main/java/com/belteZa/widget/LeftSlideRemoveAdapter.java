package com.belteZa.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Adapter for LeftSlideRemoveListView. Each row shown is the subclass's getSubView followed, past
 * the right edge, by a "删除" button that the list slides into view.
 */
public abstract class LeftSlideRemoveAdapter extends BaseAdapter {
	public interface OnItemRemoveListener {
		public void onItemRemove(int position);
	}

	private Context mContext;
	private OnItemRemoveListener mListener;

	public LeftSlideRemoveAdapter(Context context) {
		mContext = context;
	}

	void setOnItemRemoveListener(OnItemRemoveListener listener) {
		mListener = listener;
	}

	/**
	 * The row content; convertView is null or a view this method returned before.
	 */
	public abstract View getSubView(int position, View convertView, ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SlideItemView item;
		View subView = null;
		if (convertView instanceof SlideItemView) {
			item = (SlideItemView) convertView;
			subView = item.getChildAt(0);
		} else {
			item = new SlideItemView(mContext);
		}
		View newSubView = getSubView(position, subView, item);
		if (newSubView != subView) {
			if (subView != null) {
				item.removeView(subView);
			}
			ViewGroup.LayoutParams lp = newSubView.getLayoutParams();
			item.addView(newSubView, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height));
		}
		item.position = position;
		item.scrollTo(0, 0);
		return item;
	}

	/**
	 * One row: the content fills the row width, the remove button lies beyond it.
	 */
	class SlideItemView extends LinearLayout {
		private int position;
		private int removeWidth;

		SlideItemView(Context context) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
			removeWidth = (int) (80 * context.getResources().getDisplayMetrics().density + 0.5f);

			TextView remove = new TextView(context);
			remove.setText("删除");
			remove.setTextSize(16);
			remove.setTextColor(Color.WHITE);
			remove.setBackgroundColor(0xffe64340);
			remove.setGravity(Gravity.CENTER);
			remove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					scrollTo(0, 0);
					if (mListener != null) {
						mListener.onItemRemove(position);
					}
					// the listener removes the item from the data but does not notify
					notifyDataSetChanged();
				}
			});
			addView(remove, new LinearLayout.LayoutParams(removeWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		int getRemoveWidth() {
			return removeWidth;
		}
	}
}
