/*
 * A dialog shows a list of String[] rows, drawing index 1 of each row as its text, and passes the
 * whole tapped row to a listener before dismissing. setTextList swaps the backing list and tells
 * the adapter to redraw. The click handler reads that same field, so taps made after a swap map to
 * the new rows.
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
 * 文本选择框
 *
 */
public class SingleListBoxDialog extends AlertDialog {

	/**
	 * 上下文环境
	 */
	private Context context;

	/**
	 * 显示的文字
	 */
	private List<String[]> textList;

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
	public SingleListBoxDialog(Context context, OnDataSelectListener callBack,
			List<String[]> textList) {

		super(context);
		this.context = context;
		this.textList = textList;
		mCallBack = callBack;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.listbox_listview, null);
		// Zero spacing removes the dialog's padding around the list.
		setView(view, 0, 0, 0, 0);

		listView = (ListView) view.findViewById(R.id.listbox_listview);
		listView.setAdapter(new TextListAdapter());

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// This reads the field, not the constructor argument, so it follows any list set
				// later by setTextList.
				mCallBack.onDataSelect(SingleListBoxDialog.this.textList.get(position));
				SingleListBoxDialog.this.dismiss();
			}
		});
	}

	public void setTextList(List<String[]> arr) {
		this.textList = arr;
		((TextListAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	private class TextListAdapter extends BaseAdapter {
		@Override
		public int getCount() {

			// A null list shows an empty dialog instead of failing.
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
		public View getView(int position, View convertView, ViewGroup parent) {

			LinearLayout textView;
			if (convertView == null) {
				textView = (LinearLayout) LayoutInflater.from(context).inflate(
						R.layout.listbox_singletextview, null);
			} else {
				// A recycled row is kept as it is, and only its text is reset below.
				textView = (LinearLayout) convertView;
			}
			((TextView) textView.findViewById(R.id.txt)).setText(textList
					.get(position)[1]);

			return textView;
		}
	}

	public interface OnDataSelectListener {
		void onDataSelect(String[] data);
	}
}
