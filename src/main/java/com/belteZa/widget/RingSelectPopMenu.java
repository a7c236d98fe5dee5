/*
 * A dialog lists ring options, each row showing a preview button and a label, and hands the tapped
 * row back to a listener. Each row is an Object[] whose index 1 holds the String label and index 2
 * the Integer passed to RingImageView.play. One shared MediaPlayerRingEx is given to every row's
 * button and is stopped when the dialog stops. Tapping a row reports the whole array and then
 * dismisses the dialog.
 */
package com.belteZa.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belteZa.R;

import java.util.List;

/**
 * 铃声试用选择框
 *
 */
public class RingSelectPopMenu extends AlertDialog {

	/**
	 * 上下文环境
	 */
	private Context context;

	/**
	 * 值
	 */
	private List<Object[]> textList;
	
	/**
	 * 试听操作界面
	 */
	private MediaPlayerRingEx mediaPlayerEx;

	/**
	 * 回调接口
	 */
	private final OnDataSelectListener mCallBack;

	private final ListView listView;

	/**
	 * 构造器
	 * 
	 * @param context
	 * @param callBack
	 */
	public RingSelectPopMenu(Context context, OnDataSelectListener callBack,
			List<Object[]> textList,MediaPlayerRingEx mediaPlayerEx) {
		super(context);
		this.context = context;
		this.textList = textList;
		this.mediaPlayerEx=mediaPlayerEx;
		mCallBack = callBack;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.listbox_listview, null);
		// Zero spacing on all four sides lets the inflated list fill the dialog with no padding
		// around it.
		setView(view, 0, 0, 0, 0);

		listView = (ListView) view.findViewById(R.id.listbox_listview);
		listView.setAdapter(new RingAdapter());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// This is the list given to the constructor, so the position maps straight to the
				// row the adapter drew.
				mCallBack.onDataSelect(textList.get(position));
				RingSelectPopMenu.this.dismiss();
			}
		});
	}

	private class RingAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return textList == null ? 0 : textList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LinearLayout textView;
			final RingImageView listenIV;

			if (convertView == null) {
				textView = (LinearLayout) LayoutInflater.from(context).inflate(
						R.layout.listbox_ringview, null);
			} else {
				textView = (LinearLayout) convertView;
			}
			TextView txt = (TextView) textView.findViewById(R.id.bj);
			// Row views are reused, so the label and the click handler are set on every bind. The
			// handler captures this call's position, so a recycled row plays its new item.
			txt.setText((String) textList.get(position)[1]);

			listenIV = (RingImageView) textView.findViewById(R.id.listen);
			listenIV.setMediaPlayerEx(mediaPlayerEx);
			listenIV.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listenIV.play((Integer) textList.get(position)[2]);
				}
			});
			return textView;
		}
	}

	/**
	 * 选择接口
	 */
	public interface OnDataSelectListener {
		void onDataSelect(Object[] data);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// This is called with no null check, so the player passed in must not be null. Stopping it
		// here ends any preview still playing once the dialog is hidden.
		mediaPlayerEx.stop();
	}
}
