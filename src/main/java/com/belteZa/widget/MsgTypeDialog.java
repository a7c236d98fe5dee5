/*
 * Builds a popup of selectable message types, with one row per array in the list plus a cancel
 * control. Each row shows element 1 as its label and uses element 2, parsed as an integer, as the
 * icon's drawable resource id. The chosen array goes to the callback and the popup closes. While
 * the popup is open, its root layout also takes key events: back closes it and the volume keys
 * change music volume. show() delegates to PopDialog's window-sized show, using the activity given
 * here.
 */
package com.belteZa.widget;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belteZa.R;

import java.util.List;

public class MsgTypeDialog extends PopDialog {
    public interface OnDataSelectListener {
        public void onDataSelect(String[] result);
    }
    private OnDataSelectListener mCallBack;
    private LinearLayout itemLL;
    protected Activity context;

    public MsgTypeDialog(Activity context, OnDataSelectListener callBack, List<String[]> list) {
        super();
        this.context = context;
        mCallBack = callBack;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.msgtype_dialog_view, null);
        this.setView(layout);
        itemLL = (LinearLayout)layout.findViewById(R.id.itemLL);

        layout.findViewById(R.id.cancel).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The row layout depends on position so the rows stack as one block. A single entry uses
        // the corner layout. Otherwise the first row uses the top layout, the last the bottom
        // layout and any rows between the no-corner layout, so 3 entries give top, no-corner,
        // bottom. An empty list adds no rows.
        int count = list.size();
        if (count == 1) {
        	final String[] item = list.get(0);
            LinearLayout  l = (LinearLayout)inflater.inflate(R.layout.msgtype_dialog_corner_item, null);
            TextView txt = (TextView)l.findViewById(R.id.txt);
            txt.setText(item[1]);
            ImageView icon = (ImageView)l.findViewById(R.id.icon);
            // Integer.valueOf throws NumberFormatException if element 2 is not numeric, which
            // aborts construction.
            icon.setImageResource(Integer.valueOf(item[2]));
            l.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallBack.onDataSelect(item);
                    dismiss();
                }
            });
            itemLL.addView(l);
        }
        else {
            for (int i = 0; i < count; i++) {
                // Each iteration captures its own final array, so every row's click reports its
                // own entry.
                final String[] item = list.get(i);
                LinearLayout l;
                if (i == 0) {
                    l = (LinearLayout)inflater.inflate(R.layout.msgtype_dialog_top_item, null);
                }
                else if (i == count - 1) {
                    l = (LinearLayout)inflater.inflate(R.layout.msgtype_dialog_bottom_item, null);
                }
                else {
                    l = (LinearLayout)inflater.inflate(R.layout.msgtype_dialog_nocorner_item, null);
                }
                TextView txt = (TextView)l.findViewById(R.id.txt);
                txt.setText(item[1]);
                ImageView icon = (ImageView)l.findViewById(R.id.icon);
                icon.setImageResource(Integer.valueOf(item[2]));
                l.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallBack.onDataSelect(item);
                        dismiss();
                    }
                });
                itemLL.addView(l);
            }
        }

        // Being focusable in touch mode lets the layout receive key events while the popup is
        // showing.
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.setOnKeyListener(new View.OnKeyListener() {
    		@Override
    		public boolean onKey(View v, int keyCode, KeyEvent event) {
    			if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
    				dismiss();
    			}
    			else if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
    				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    				int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    				// Steps the music stream down by one and lets the system show its volume
    				// indicator.
    				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume - 1, AudioManager.FLAG_SHOW_UI);
    			}
    			else if (KeyEvent.KEYCODE_VOLUME_UP == keyCode && event.getAction() == KeyEvent.ACTION_DOWN) {
    				AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    				int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVolume + 1, AudioManager.FLAG_SHOW_UI);
    			}
    			// Returning false leaves the key unconsumed, so other handlers still see it.
    			return false;
    		}
        });
    }

    public void show() {
    	super.show(context);
    }

}
