/*
 * Abstract icon set for the telephone book: maps an icon id to a drawable, names a default id, and
 * builds a pop-up menu for picking one.
 */
package com.belteZa.util;

import com.belteZa.app.WaitDialogActivity;
import com.belteZa.widget.TelphoneIconPopMenuBase;

public abstract class TelBookIconUtilBase
{
	

	/**
	 * Types 1, 2 and 3 select their own set, and any other type gets set 1. Each call returns a
	 * new instance.
	 */
	public static TelBookIconUtilBase getInstance(int telBookIconType)
	{
		if(telBookIconType==1)
		{
			return new TelBookIcon1Util();
		}else if(telBookIconType==2)
		{
			return new TelBookIcon2Util();
		}else if(telBookIconType==3)
		{
			return new TelBookIcon3Util();
		}
		
		return new TelBookIcon1Util();
	}

	public abstract int getIconRes(int icon);

	public abstract int getDefaultIconId();

	public abstract TelphoneIconPopMenuBase createIconPopMenu(WaitDialogActivity activity, TelphoneIconPopMenuBase.IconSelectedListener listener);

}
