/*
 * Shows a list of actions for one message in an AlertDialog and reports the chosen action together
 * with that message's id. show(msgId) stores the id that the click handler later passes on, so one
 * dialog can serve different messages. Each row displays element 1 of its array, and setTextList
 * swaps the action list and redraws.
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

public class MsgPressPopMenu extends AlertDialog {
    public interface OnDataSelectListener {
        public void onDataSelect(String[] result, String msgId);
    }
    /**
     * Holds the id from the latest show(String) call. The inherited show() leaves whatever id was
     * stored before, or null if none was.
     */
    private String msgId;
    private List<String[]> textList;
    private final OnDataSelectListener mCallBack;
    private final ListView listView;
    private Context context;

    public MsgPressPopMenu(Context context, OnDataSelectListener callBack, List<String[]> textList) {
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
                // The whole action array goes to the callback along with the stored id, then the
                // dialog closes.
                mCallBack.onDataSelect(MsgPressPopMenu.this.textList.get(position), MsgPressPopMenu.this.msgId);
                dismiss();
            }
        });
    }

    public void setTextList(List<String[]> textList) {
        this.textList = textList;
        ((ItemAdapter)this.listView.getAdapter()).notifyDataSetChanged();
    }

    public void show(String msgId) {
    	super.show();
		// The click handler reads this field when a row is tapped, so each tap uses the id from
		// the most recent show(String).
		this.msgId = msgId;
	}
    
    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A null list shows no rows.
            return (textList == null) ? 0 : textList.size();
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
            LinearLayout view;
            if (convertView == null) { // if it's not recycled, instantiate and initialize
                 view = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.listbox_msgpresspoptextview, null);
            } else { // Otherwise re-use the converted view
            	 view = (LinearLayout)convertView;
            }
            TextView tcontent = (TextView)view.findViewById(R.id.bj);
            // Only element 1 is shown, so each array needs at least two entries.
            tcontent.setText(textList.get(position)[1]);
            return view;
        }
    }
}
