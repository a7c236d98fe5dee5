package com.belteZa.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具。日期 "yyyy-MM-dd"，服务器时间 "yyyy-MM-dd HH:mm:ss"，按本机时区。
 */
public class DateUtil
{
	private static final String DATE = "yyyy-MM-dd";
	private static final String DATE_MINUTE = "yyyy-MM-dd HH:mm";
	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	// SimpleDateFormat不是线程安全的，每次新建
	private static SimpleDateFormat format(String pattern)
	{
		return new SimpleDateFormat(pattern);
	}

	/** "yyyy-MM-dd HH:mm:ss" **/
	public static String formatTimestampToStr(Timestamp time)
	{
		return format(DATE_TIME).format(time);
	}

	/** "yyyy-MM-dd HH:mm" **/
	public static String formatTimestampToStr1(Timestamp time)
	{
		return format(DATE_MINUTE).format(time);
	}

	/** "HH:mm" **/
	public static String formatTimestampToStr2(Timestamp time)
	{
		return format("HH:mm").format(time);
	}

	/** "yyyy-MM-dd" **/
	public static String formatDateToStr(Date date)
	{
		return format(DATE).format(date);
	}

	/** "yyyy-MM-dd HH:mm" **/
	public static String formatDateToStr2(Date date)
	{
		return format(DATE_MINUTE).format(date);
	}

	/** 今年 "yyyy" **/
	public static String formatDateToStrYear()
	{
		return format("yyyy").format(new Date());
	}

	/** "yyyy-MM-dd" **/
	public static Date getDateByStr(String str) throws ParseException
	{
		return format(DATE).parse(str);
	}

	/** "yyyy-MM-dd" **/
	public static Date getDateByStr2(String str) throws ParseException
	{
		return format(DATE).parse(str);
	}

	/** "yyyy-MM-dd HH:mm" **/
	public static Date getDateByStr3(String str) throws ParseException
	{
		return format(DATE_MINUTE).parse(str);
	}

	/** "yyyy-MM-dd HH:mm:ss" 转毫秒 **/
	public static long getDateLongByStr(String str) throws ParseException
	{
		return format(DATE_TIME).parse(str).getTime();
	}

	/** 两个 "yyyy-MM-dd HH:mm:ss" 相差的秒数（end - start） **/
	public static long getTimediff(String start, String end) throws ParseException
	{
		return (getDateLongByStr(end) - getDateLongByStr(start)) / 1000;
	}

	/** 星期几，星期日为1，星期六为7 **/
	public static int dayForWeek(Date date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.DAY_OF_WEEK);
	}

	/** 6天前的日期 "yyyy-MM-dd"（连同今天共7天） **/
	public static String getSevenDay()
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -6);
		return format(DATE).format(c.getTime());
	}

	/** 今天起往前7天的 "MM-dd"，下标0为今天 **/
	public static String[] getTimeFormatText2()
	{
		String[] days = new String[7];
		Calendar c = Calendar.getInstance();
		SimpleDateFormat f = format("MM-dd");
		for (int i = 0; i < days.length; i++)
		{
			days[i] = f.format(c.getTime());
			c.add(Calendar.DAY_OF_MONTH, -1);
		}
		return days;
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss" 距现在的文字：不到1分钟（或在将来）"刚刚"，不到1小时"x分钟前"，
	 * 不到1天"x小时前"，再早则为 "yyyy-MM-dd HH:mm"
	 */
	public static String getTimeFormatText(String time) throws ParseException
	{
		Date date = format(DATE_TIME).parse(time);
		long diff = (System.currentTimeMillis() - date.getTime()) / 1000;
		if (diff < 60)
		{
			return "刚刚";
		}
		if (diff < 3600)
		{
			return diff / 60 + "分钟前";
		}
		if (diff < 24 * 3600)
		{
			return diff / 3600 + "小时前";
		}
		return format(DATE_MINUTE).format(date);
	}
}
