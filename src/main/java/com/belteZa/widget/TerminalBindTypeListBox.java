/*
 * A text field with a picker icon that offers two fixed terminal types. The field starts at "C88".
 * Each tap on the icon opens a new SingleListBoxDialog over the two rows. A choice shows its label
 * and is forwarded to the optional listener set through setOnDataSelectListener.
 */
package com.belteZa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belteZa.R;

import java.util.ArrayList;
import java.util.List;

public class TerminalBindTypeListBox extends LinearLayout{

    private EditText showList;
    private ImageView pickList;
    private SingleListBoxDialog.OnDataSelectListener listener;

    public TerminalBindTypeListBox(final Context context) {
        this(context, null);
    }

    public TerminalBindTypeListBox(final Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.terminalbindtypelistbox, this, true);
        showList = (EditText) findViewById(R.id.showlist);
        pickList = (ImageView) findViewById(R.id.picklist);

        // Each row is {code, label}: code "1" is "C88" and code "2" is "M1".
        List<String[]> slt = new ArrayList<String[]>();
        slt.add(new String[]{"1","C88"});
        slt.add(new String[]{"2","M1"});
        showList.setText("C88");
        pickList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SingleListBoxDialog dialog = new SingleListBoxDialog(context, new SingleListBoxDialog.OnDataSelectListener() {

                    public void onDataSelect(String[] selectedData) {
                        // Index 1 holds the label, so choosing {"2","M1"} shows "M1" and passes
                        // the full row on.
                        showList.setText(selectedData[1]);
                        // The listener may be unset, in which case only the text updates.
                        if (listener != null)
                            listener.onDataSelect(selectedData);
                    }
                }, slt);
                dialog.show();
            }
        });
    }

    public void setOnDataSelectListener(SingleListBoxDialog.OnDataSelectListener onDataSelectListener) {
        this.listener = onDataSelectListener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        pickList.setOnTouchListener(l);
    }

    public void setText(CharSequence text) {
        showList.setText(text);
    }
}
