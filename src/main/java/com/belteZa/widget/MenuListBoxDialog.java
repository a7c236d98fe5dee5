/*
 * Shows one dialog list that merges two data sets: a titled block of children followed by a titled
 * block of parent terminals. Row position decides which block a row belongs to, with positions 0
 * and childs.size() + 1 used as title rows. getView and the click handler derive list indexes from
 * that same layout. Tapping a child or terminal row returns its array, with a flag saying which
 * kind it was, and closes the dialog; taps on title rows do nothing. setParentsTerminalsList
 * replaces both lists and redraws.
 */
package com.belteZa.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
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

public class MenuListBoxDialog extends AlertDialog {
    public interface OnDataSelectListener {
        public void onDataSelect(String[] result, boolean isChild);
    }
    private List<String[]> parentsTerminals;
    private List<String[]> childs;
    private final OnDataSelectListener mCallBack;
    private final ListView listView;
    private Context context;

    public MenuListBoxDialog(Context context, OnDataSelectListener callBack, List<String[]> parentsTerminals, List<String[]> childs) {
        super(context);
        this.context = context;
        this.parentsTerminals = parentsTerminals;
        this.childs = childs;
        mCallBack = callBack;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.listbox_listview, null);
        this.setView(view, 0, 0, 0, 0);

        listView = (ListView)view.findViewById(R.id.listbox_listview);
        listView.setAdapter(new ItemAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
            	// Example with 2 children and 3 terminals: positions 1 and 2 map to childs 0 and
            	// 1, position 3 is the second title, and positions 4 to 6 map to terminals 0 to 2.
            	int childSize = MenuListBoxDialog.this.childs.size();
            	if (position > 0 && position < childSize + 1) {
            		//孩子
                    mCallBack.onDataSelect(MenuListBoxDialog.this.childs.get(position - 1), true);
                    dismiss();
                }
            	else if (position > childSize + 1) {
            		//家长终端
                    mCallBack.onDataSelect(MenuListBoxDialog.this.parentsTerminals.get(position - childSize - 2), false);
                    dismiss();
            	}
            }
        });
    }

    public void setParentsTerminalsList(List<String[]> parentsTerminals, List<String[]> childs) {
        this.parentsTerminals = parentsTerminals;
        this.childs = childs;
        ((ItemAdapter)this.listView.getAdapter()).notifyDataSetChanged();
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The two extra rows are the titles, counted even when both lists are null or empty,
            // so at least the two headings always show.
            return ((parentsTerminals == null) ? 0 : parentsTerminals.size()) 
            		+ ((childs == null) ? 0 : childs.size()) + 2;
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
            LayoutInflater inflater = LayoutInflater.from(context);
            String[] array;
            // Unlike getCount, this calls size() directly, so childs must be non-null whenever
            // rows are drawn.
            int childSize = childs.size();
            // Every call inflates a new row because title and item rows use different layouts;
            // convertView is not reused.
            if (position == 0) {
                view = (LinearLayout)inflater.inflate(R.layout.listbox_titleview, null);
                ((TextView)view.findViewById(R.id.title)).setText("切换孩子");
                view.setBackgroundResource(R.drawable.menu_textview_draw_top);
            }
            else if (position == childSize + 1) {
            	view = (LinearLayout)inflater.inflate(R.layout.listbox_titleview, null);
                ((TextView)view.findViewById(R.id.title)).setText("其它设备");
            }
            else if (position > 0 && position < childSize + 1) {
            	array = childs.get(position - 1);
                view = (LinearLayout)inflater.inflate(R.layout.listbox_textview, null);
                String nickname = "";
                //孩子
                if ("".equals(array[4])) {
                	nickname = array[0];
                }else{
                	if (StringConstant.showTerminalId(array[5])) {
                		nickname = array[0] + "<br/>（校徽：" + array[4] + "）";
                	}else{
                		nickname = array[0] + "<br/>（学生证：" + array[4] + "）";
                	}
                }
                ((TextView)view.findViewById(R.id.nc)).setText(Html.fromHtml("学生：" + nickname));
                
                ((TextView)view.findViewById(R.id.bj)).setText(array[2]);
            }
            else {
            	//家长终端
            	array = parentsTerminals.get(position - childSize - 2);
            	view = (LinearLayout)inflater.inflate(R.layout.listbox_textview, null);
            	if (StringConstant.showTerminalId(array[4])) {
            		((TextView)view.findViewById(R.id.nc)).setText("校徽：" + array[3]);
            	}else{
            		((TextView)view.findViewById(R.id.nc)).setText("学生证：" + array[3]);
            	}
                ((TextView)view.findViewById(R.id.bj)).setVisibility(View.GONE);
            }
            // Only the last row gets the bottom background; with no terminals, that row is the
            // second title.
            if (getCount() == position + 1) {
                view.setBackgroundResource(R.drawable.menu_textview_draw_bottom);
            }
            return view;
        }
    }
}
