/*
 * A text field with a picker icon for choosing a terminal to bind. Tapping the icon opens a
 * TerminalBindListBoxDialog over the list given to setAdapterList. The chosen row updates both the
 * shown text and the stored selected value. If a null message is set and the list is empty, the
 * tap shows that message as a toast instead of opening the dialog.
 */
package com.belteZa.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.constant.StringConstant;

import java.util.List;

public class TerminalBindListBox extends LinearLayout {
	private boolean hasContent = false;
	private String nullMsg = null;
	private EditText showList;
	private ImageView pickList;
	private TerminalBindListBoxDialog dataPickerDialog;
	private String selectedValue=null;
	public TerminalBindListBox(final Context context) {
		this(context, null);
	}

	public TerminalBindListBox(final Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.terminalbindlistbox, this, true);
		showList = (EditText) findViewById(R.id.showlist);
		pickList = (ImageView) findViewById(R.id.picklist);
		dataPickerDialog = new TerminalBindListBoxDialog(context, new TerminalBindListBoxDialog.OnDataSelectListener() {

			// Rows need at least five entries. Index 4 decides, through
			// StringConstant.showTerminalId, whether index 3 or index 0 is shown. Index 1 becomes
			// the value returned by getSelectedValue.
			public void onDataSelect(final String[] selectedData) {
				if(StringConstant.showTerminalId(selectedData[4])){
					showList.setText(selectedData[3]);	
				}else{
					showList.setText(selectedData[0]);
				}
				selectedValue=selectedData[1];
			}
		}, null);
		showList.setText("待绑定");
		
		String title = "";
		if (attrs != null) {
			// Reads dialogPrompt as a resource id with no namespace. A missing attribute or zero
			// leaves the title empty.
			int resouceId = attrs.getAttributeResourceValue(null, "dialogPrompt", 0);
			if (resouceId > 0) {
				title =  context.getResources().getText(resouceId).toString();
			}
		}
		dataPickerDialog.setTitle(title);

		pickList.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// With no null message set, the dialog opens even when the list is empty. The
				// toast path needs the widget's context to be a WaitDialogActivity.
				if (nullMsg != null && !hasContent) {
					((WaitDialogActivity) context).showShortToast(nullMsg);
				} else {
					dataPickerDialog.show();
				}
			}
		});
	}

	public void setAdapterList(List<String[]> list) {
		// Both a null list and an empty list count as no content.
		if (list != null && list.size() > 0) {
			hasContent = true;
		} else {
			hasContent = false;
		}
		dataPickerDialog.setTextList(list);
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		pickList.setOnTouchListener(l);
	}

	public void setNullMsg(String nullMsg) {
		this.nullMsg = nullMsg;
	}

	public Editable getText() {
		return showList.getText();
	}
	
	public String getSelectedValue() {
		return selectedValue;
	}

	public void setText(CharSequence text) {
		showList.setText(text);
	}
	
	

}
