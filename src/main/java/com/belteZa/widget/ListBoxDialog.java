/*
 * Presents a list of string arrays in an AlertDialog and hands the tapped array back to the
 * caller. Each row shows element 0 in one text view and element 2 in another, so every array needs
 * at least three entries. A tap passes the whole array to the OnDataSelectListener and then closes
 * the dialog. setTextList swaps the backing list and asks the adapter to redraw.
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

public class ListBoxDialog extends AlertDialog {
    public interface OnDataSelectListener {
        public void onDataSelect(String[] result);
    }
    /**
     * The adapter and the click handler both read this field at call time, so replacing it through
     * setTextList changes both.
     */
    private List<String[]> textList;
    private final OnDataSelectListener mCallBack;
    private final ListView listView;
    private Context context;

    public ListBoxDialog(Context context, OnDataSelectListener callBack, List<String[]> textList) {
        super(context);
        this.context = context;
        this.textList = textList;
        mCallBack = callBack;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.listbox_listview, null);
        this.setView(view, 0, 0, 0, 0);

        listView = (ListView)view.findViewById(R.id.listbox_listview);
        listView.setAdapter(new ItemAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Position indexes textList directly because the adapter maps rows one-to-one onto
                // list entries.
                mCallBack.onDataSelect(ListBoxDialog.this.textList.get(position));
                dismiss();
            }
        });
    }

    public void setTextList(List<String[]> textList) {
        this.textList = textList;
        ((ItemAdapter)this.listView.getAdapter()).notifyDataSetChanged();
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list shows an empty dialog instead of failing.
            return (textList == null) ? 0 : textList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the array, so callers wanting the data must index
            // textList.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout view;
            if (convertView == null) { // if it's not recycled, instantiate and initialize
                 view = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.listbox_textview, null);
            } else { // Otherwise re-use the converted view
            	 // A recycled row is the same inflated layout, so only its two texts need
            	 // resetting below.
            	 view = (LinearLayout)convertView;
            }

            TextView nickname = (TextView)view.findViewById(R.id.nc);
            nickname.setText(textList.get(position)[0]);
            TextView nfo = (TextView)view.findViewById(R.id.bj);
            nfo.setText(textList.get(position)[2]);
            return view;
        }
    }
}
