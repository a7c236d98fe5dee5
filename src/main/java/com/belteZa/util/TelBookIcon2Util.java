/*
 * Supplies the second telephone-book icon set. Icon ids 1 to 8 map to drawables telbook_type2_1 to
 * telbook_type2_8. createIconPopMenu offers them in a TelphoneIcon8PicWithPhotoPopMenu. The pairs
 * of id and drawable come from getIconRes and are built once per instance, then handed to every
 * menu the instance creates.
 */
package com.belteZa.util;

import com.belteZa.R;
import com.belteZa.app.WaitDialogActivity;
import com.belteZa.widget.TelphoneIcon8PicWithPhotoPopMenu;
import com.belteZa.widget.TelphoneIconPopMenuBase;

import java.util.ArrayList;
import java.util.List;

public class TelBookIcon2Util extends TelBookIconUtilBase
{
	/**
	 * Public non-final ids, read by getIconRes and the menu at call time.
	 */
	public static int ICON_TYPE2_VALUE1 = 1;
	public static int ICON_TYPE2_VALUE2 = 2;
	public static int ICON_TYPE2_VALUE3 = 3;
	public static int ICON_TYPE2_VALUE4 = 4;
	
	public static int ICON_TYPE2_VALUE5 = 5;
	public static int ICON_TYPE2_VALUE6 = 6;
	public static int ICON_TYPE2_VALUE7 = 7;
	public static int ICON_TYPE2_VALUE8 = 8;

	/**
	 * Id 1 is the default and also the id whose drawable serves as fallback.
	 */
	@Override
	public int getDefaultIconId()
	{
		return 1;
	}

	@Override
	public int getIconRes(int icon)
	{
		// Ids outside 1 to 8, such as 0 or 9, fall back to telbook_type2_1.
		int iconres = R.drawable.telbook_type2_1;
		if (icon == ICON_TYPE2_VALUE1)
		{
			iconres = R.drawable.telbook_type2_1;
		}
		else if (icon == ICON_TYPE2_VALUE2)
		{
			iconres = R.drawable.telbook_type2_2;
		}
		else if (icon == ICON_TYPE2_VALUE3)
		{
			iconres = R.drawable.telbook_type2_3;
		}
		else if (icon == ICON_TYPE2_VALUE4)
		{
			iconres = R.drawable.telbook_type2_4;
		}
		else if (icon == ICON_TYPE2_VALUE5)
		{
			iconres = R.drawable.telbook_type2_5;
		}
		else if (icon == ICON_TYPE2_VALUE6)
		{
			iconres = R.drawable.telbook_type2_6;
		}
		else if (icon == ICON_TYPE2_VALUE7)
		{
			iconres = R.drawable.telbook_type2_7;
		}
		else if (icon == ICON_TYPE2_VALUE8)
		{
			iconres = R.drawable.telbook_type2_8;
		}
		return iconres;
	}

	@Override
	public TelphoneIconPopMenuBase createIconPopMenu(WaitDialogActivity activity, TelphoneIconPopMenuBase.IconSelectedListener listener)
	{
		// Filled lazily on the first call. Each entry is an Object[] of {Integer icon id, Integer
		// drawable}, ordered 1 to 8.
		if (menuInitList == null)
		{
			menuInitList = new ArrayList<Object[]>();
			menuInitList.add(new Object[] { Integer.valueOf(ICON_TYPE2_VALUE1), Integer.valueOf(getIconRes(ICON_TYPE2_VALUE1)) });
			menuInitList.add(new Object[] { Integer.valueOf(ICON_TYPE2_VALUE2), Integer.valueOf(getIconRes(ICON_TYPE2_VALUE2)) });
			menuInitList.add(new Object[] { Integer.valueOf(ICON_TYPE2_VALUE3), Integer.valueOf(getIconRes(ICON_TYPE2_VALUE3)) });
			menuInitList.add(new Object[] { Integer.valueOf(ICON_TYPE2_VALUE4), Integer.valueOf(getIconRes(ICON_TYPE2_VALUE4)) });
			menuInitList.add(new Object[] { Integer.valueOf(ICON_TYPE2_VALUE5), Integer.valueOf(getIconRes(ICON_TYPE2_VALUE5)) });
			menuInitList.add(new Object[] { Integer.valueOf(ICON_TYPE2_VALUE6), Integer.valueOf(getIconRes(ICON_TYPE2_VALUE6)) });
			menuInitList.add(new Object[] { Integer.valueOf(ICON_TYPE2_VALUE7), Integer.valueOf(getIconRes(ICON_TYPE2_VALUE7)) });
			menuInitList.add(new Object[] { Integer.valueOf(ICON_TYPE2_VALUE8), Integer.valueOf(getIconRes(ICON_TYPE2_VALUE8)) });
		}
		return new TelphoneIcon8PicWithPhotoPopMenu(activity, listener, menuInitList);
	}

	/**
	 * Per-instance cache of menu entries, null until the first menu is created.
	 */
	private List<Object[]> menuInitList;

}
