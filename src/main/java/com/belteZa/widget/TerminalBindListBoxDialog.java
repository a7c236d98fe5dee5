/*
 * An AlertDialog that shows a list of string-array rows. Tapping a row passes that whole row to
 * the callback and closes the dialog. The inner adapter reads the dialog's textList field on every
 * call, so setTextList can swap the data and refresh the list without a new adapter.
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
import com.belteZa.constant.StringConstant;

import java.util.List;

public class TerminalBindListBoxDialog extends AlertDialog {
	private Context context;
	private List<String[]> textList;
	/**
	 * Called on every row tap, so it must be non-null.
	 */
	private final OnDataSelectListener mCallBack;
	
	private final ListView listView;
	
	public TerminalBindListBoxDialog(Context context, OnDataSelectListener callBack, List<String[]> textList) {
		super(context);
		this.context = context;
		this.textList = textList;
		this.mCallBack = callBack;
		
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View dialogView = inflater.inflate(R.layout.listbox_listview, null);
		this.setView(dialogView, 0, 0, 0, 0);
		
		listView = (ListView) dialogView.findViewById(R.id.listbox_listview);
		listView.setAdapter(new TextListAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the field at click time, so the list used is the one most recently set by
				// setTextList.
				mCallBack.onDataSelect(TerminalBindListBoxDialog.this.textList.get(position));
				TerminalBindListBoxDialog.this.dismiss();
			}
		});
	}
	
	public void setTextList(List<String[]> textList) {
		// A null list is allowed and shows no rows, because getCount returns 0 for it.
		this.textList = textList;
		((TextListAdapter)listView.getAdapter()).notifyDataSetChanged();
	}
	
	private class TextListAdapter extends BaseAdapter {
		public int getCount() {
			return textList == null ? 0 : textList.size();
		}
		
		public Object getItem(int position) {
			// Returns the position itself, not the row array.
			return position;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout textView;
			// Reuses a recycled row view when the ListView offers one and inflates a new one only
			// otherwise.
			if (convertView == null) {
				textView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.listbox_textview, null);
			} else {
				textView = (LinearLayout) convertView;
			}
			// Uses the same label rule as the owning box: index 4 chooses between index 3 and
			// index 0. Index 2 fills the second text view.
			if(StringConstant.showTerminalId(textList.get(position)[4])){
				((TextView) textView.findViewById(R.id.nc)).setText(textList.get(position)[3]);
			}else{
				((TextView) textView.findViewById(R.id.nc)).setText(textList.get(position)[0]);	
			}
			
			((TextView) textView.findViewById(R.id.bj)).setText(textList.get(position)[2]);
			
			return textView;
		}
	}
	
	public interface OnDataSelectListener {
		void onDataSelect(String[] selectedData);
	}
}
