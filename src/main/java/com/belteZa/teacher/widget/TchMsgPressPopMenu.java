/*
 * A long-press menu: an AlertDialog with a ListView of String[] rows labelled by element 1.
 * show(msgId) records which message the menu is for, and tapping a row passes that row's array and
 * the recorded msgId to the listener, then dismisses. setTextList swaps the options and refreshes
 * the adapter.
 */
package com.belteZa.teacher.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belteZa.R;

import java.util.List;

/**
 * 信息长按菜单
 * 
 */
public class TchMsgPressPopMenu extends AlertDialog{
    private final ListView listView;
    private final OnDataSelectListener mCallBack;
    private Context context;
    private List<String[]> textList;

    /**
     * 数据选中接口
     */
    public interface OnDataSelectListener{
        void onDataSelect(String[] seletedData, String msgId);
    }

    /**
     * textList may be null; getCount then reports zero rows.
     */
    public TchMsgPressPopMenu(Context context, OnDataSelectListener callBack, List<String[]> textList) {
        super(context);
        this.context=context;
        this.textList=textList;
        mCallBack=callBack;  //回调函数
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.t_listbox_listview, null);
        this.setView(view, 0, 0, 0, 0);
        listView=(ListView)view.findViewById(R.id.listbox_listview);
        listView.setAdapter(new ItemAdapter());
        listView.setOnItemClickListener(new OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
        		// Passes the msgId stored by the latest show(String). The inherited show() leaves
        		// the previous value, or null if none was set.
        		mCallBack.onDataSelect(TchMsgPressPopMenu.this.textList.get(position), msgId);
                dismiss();
            }
		});
    }
    
    /**
     * Replaces the options and redraws.
     */
    public void setTextList(List<String[]> textList){
    	this.textList=textList;
    	((ItemAdapter)listView.getAdapter()).notifyDataSetChanged();
    }
    
    /**
     * Set on each show(String) call and read only in the click handler.
     */
    private String msgId;
    public void show(String msgId){
        super.show();
        // Assigned after super.show(), but still before any row can be tapped.
        this.msgId=msgId;
    }
    
    private class ItemAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return (textList==null ? 0 : textList.size());
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position rather than the row data.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			LinearLayout resultView;
			if(arg1==null){
				resultView=(LinearLayout)LayoutInflater.from(context).inflate(R.layout.t_listbox_msgpresspoptextview, null);
			}else{
				resultView=(LinearLayout)arg1;
			}
			((TextView)resultView.findViewById(R.id.bj)).setText(textList.get(arg0)[1]);
			return resultView;
		}
    }
}
