/*
 * Shows a ListView of String[] rows inside an AlertDialog. Each row shows element 0 in nc and
 * element 2 in bj, so each array needs at least three elements. Tapping a row passes that array to
 * the OnDataSelectListener and dismisses the dialog. setTextList swaps the data and refreshes the
 * adapter; a null list shows nothing.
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
 * 自定义（在一个dialog里显示ListView，点击列表项，返回选中的数据）
 *
 */
public class TchListBoxDialog extends AlertDialog{
	
    private final ListView listView;
    private final OnDataSelectListener mCallBack;
    private Context context;
    private List<String[]> textList;

    /**
     * 数据选中接口
     */
    public interface OnDataSelectListener{
        void onDataSelect(String[] seletedData);
    }

    /**
     * textList may be null and set later through setTextList.
     */
    public TchListBoxDialog(Context context, OnDataSelectListener callBack, List<String[]> textList) {
        super(context);
        this.context=context;
        this.textList=textList;
        mCallBack=callBack;  //回调函数
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view=inflater.inflate(R.layout.t_listbox_listview, null);
        // Zero spacing around the inflated list view.
        this.setView(view, 0, 0, 0, 0);
        listView=(ListView)view.findViewById(R.id.listbox_listview);
        listView.setAdapter(new ItemAdapter());
        listView.setOnItemClickListener(new OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
        		// Reads the current field, so a list set after construction is the one indexed.
        		mCallBack.onDataSelect(TchListBoxDialog.this.textList.get(position));
                dismiss();
            }
		});
    }
    
    /**
     * Replaces the data and redraws; null empties the list.
     */
    public void setTextList(List<String[]> textList){
    	this.textList=textList;
    	((ItemAdapter)listView.getAdapter()).notifyDataSetChanged();
    }
    
    private class ItemAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// A null list yields zero rows.
			return (textList==null ? 0 : textList.size());
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position, not the array.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			LinearLayout resultView;
			// Inflates t_listbox_textview only when there is no recycled row.
			if(arg1==null){
				resultView=(LinearLayout)LayoutInflater.from(context).inflate(R.layout.t_listbox_textview, null);
			}else{
				resultView=(LinearLayout)arg1;
			}
			((TextView)resultView.findViewById(R.id.nc)).setText(textList.get(arg0)[0]);
			TextView bjTv=(TextView)resultView.findViewById(R.id.bj);
			// Element 2 goes to bj; element 1 is not shown.
			bjTv.setText(textList.get(arg0)[2]);
			return resultView;
		}
    }
}
