/*
 * A clickable text box. A tap opens a TchBanjiListBoxDialog, and the chosen row shows element 1 as
 * text and keeps element 0 as selectedValue. setAdapterList fills the dialog and records whether
 * it has rows; if a nullMsg is set and there are none, a tap shows that message as a toast
 * instead. The dialog title comes from an unprefixed "dialogPrompt" resource attribute.
 */
package com.belteZa.teacher.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;

import java.util.List;

/**
 * 简易的（目前只支持字符串）可视化列表框（在一个dialog里显示ListView）
 *
 */
public class TchShortItemListBox extends LinearLayout {

    private TextView showText;
    private TchBanjiListBoxDialog dataPickerDialog;

    public TchShortItemListBox(Context context) {
        this(context, null);
    }
    
    /**
     * True only after setAdapterList receives a non-empty list.
     */
    private boolean hasContent=false;
    private String nullMsg=null;
    /**
     * Element 0 of the last row chosen, or the value given to initDefault; null until either
     * happens.
     */
    private String selectedValue=null;
    

    public TchShortItemListBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.t_shortitemlistbox, this, true);
        showText=(TextView)findViewById(R.id.showText);
        //初始化数据选择对话框
        dataPickerDialog=new TchBanjiListBoxDialog(context, new TchBanjiListBoxDialog.OnDataSelectListener() {
        	//当数据选择时，将数据显示在文本框中
			@Override
			public void onDataSelect(String[] selectedData) {
				// Element 1 becomes the visible text and element 0 the value returned by
				// getSelectedValue.
				showText.setText(selectedData[1]);
				selectedValue=selectedData[0];
			}
		}, null);
        String title = "";
        if (attrs != null) {
            // Reads the attribute without a namespace, with 0 as the default, and resolves it only
            // when it is a positive resource id; otherwise the title stays empty.
            int resId = attrs.getAttributeResourceValue(null, "dialogPrompt", 0);
            if (resId > 0) {
                title = context.getResources().getText(resId).toString();
            }
        }
        dataPickerDialog.setTitle(title);
        //当文本框被点击时，显示数据选择对话框
        this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toast path casts the context to WaitDialogActivity. It runs only when
				// nullMsg is set and the list is empty; otherwise the dialog opens, even with no
				// rows.
				if(nullMsg!=null&&!hasContent){
					 ((WaitDialogActivity)context).showShortToast(nullMsg);
					 return;
				}
				dataPickerDialog.show();
			}
		});
    }
    
    public void setAdapterList(List<String[]> list){
    	// A null or empty list clears hasContent; the list is passed to the dialog either way.
    	if(list!=null && list.size()>0){
    		hasContent=true;
    	}else{
    		hasContent=false;
    	}
		dataPickerDialog.setTextList(list);
	}
    
    public void setNullMsg(String nullMsg){
    	this.nullMsg=nullMsg;
    }

    public String getText() {
        // Returns the shown text with surrounding whitespace removed.
        return showText.getText().toString().trim();
    }
    
    public String getSelectedValue(){
    	return selectedValue;
    }
    
	/**
	 * Sets text and value directly, with no dialog; the value need not match any list row.
	 */
	public void initDefault(String text, String value){
		showText.setText(text);
		selectedValue=value;
	}
    
}
