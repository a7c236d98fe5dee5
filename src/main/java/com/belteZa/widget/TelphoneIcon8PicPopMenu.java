/*
 * A full-screen popup shows up to eight pictures taken from a list, reports the tapped one's value
 * to the inherited listener, and then dismisses. Each list entry is an Object[] with an Integer
 * value at index 0 and a drawable resource id at index 1. Entry i fills slot headpic(i+1). Taps on
 * the root view close the popup, while the popdialog container swallows its own taps.
 */
package com.belteZa.widget;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;

import java.util.List;

/**
 * 选头像
 *
 */
public class TelphoneIcon8PicPopMenu extends TelphoneIconPopMenuBase {
	
	public TelphoneIcon8PicPopMenu(WaitDialogActivity activity, 
			TelphoneIconPopMenuBase.IconSelectedListener listener,
			List<Object[]> initList) {
		super(activity,listener,initList);
	}
	
	@Override
	public void initView(List<Object[]> initList){
		View view = activity.getLayoutInflater().inflate(
				R.layout.telphoneicon8pic_popmenu_view, null);
		
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		pop.setOutsideTouchable(false);
		// 需要设置一下此参数，点击外边可消失
		pop.setBackgroundDrawable(new BitmapDrawable());
		// 设置点击窗口外边窗口消失
		pop.setFocusable(true);
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		view.findViewById(R.id.popdialog).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 拦截点击，避免点到内容区域时关闭
			}
		});
		// Slots are capped at eight. With 5 entries only headpic1 to headpic5 are bound and the
		// rest stay as inflated, and any entries past the eighth are ignored.
		int count = 8;
		if(initList.size() <=8)
			count = initList.size();
		for(int i=0;i<count;i++){
			final Object[] obj = initList.get(i);
			final int value = (Integer)obj[0];
			int picRes = (Integer)obj[1];
			
			LinearLayout headPicLL = null;
			if(i == 0)
				headPicLL = (LinearLayout) view.findViewById(R.id.headpic1);
			else if(i == 1)
				headPicLL = (LinearLayout) view.findViewById(R.id.headpic2);
			else if(i == 2)
				headPicLL = (LinearLayout) view.findViewById(R.id.headpic3);
			else if(i == 3)
				headPicLL = (LinearLayout) view.findViewById(R.id.headpic4);
			else if(i == 4)
				headPicLL = (LinearLayout) view.findViewById(R.id.headpic5);
			else if(i == 5)
				headPicLL = (LinearLayout) view.findViewById(R.id.headpic6);
			else if(i == 6)
				headPicLL = (LinearLayout) view.findViewById(R.id.headpic7);
			else if(i == 7)
				headPicLL = (LinearLayout) view.findViewById(R.id.headpic8);
			if(headPicLL != null){
				// The slot's first child is taken to be its ImageView.
				ImageView headPicIV = (ImageView) headPicLL.getChildAt(0);
				headPicLL.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The Integer value is passed as a String, so 3 becomes "3".
						listener.onSystemIconSelected(value+"");
						dismiss();
					}
				});
				headPicIV.setImageResource(picRes);
			}
		}
	}
}
