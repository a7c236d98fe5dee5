/*
 * Removes every comma, exclamation mark, at sign, hash and colon from non-null text. main only
 * prints the length of a sample record.
 */
package com.belteZa.util;

public class StringUtil
{
	public static String replaceSpecialString(String text)
	{
		return text.replaceAll(",", "").replaceAll("!", "").replaceAll("@", "").replaceAll("#", "").replaceAll(":", "");
	}

	public static void main(String[] args) 
	{
		String t = "4#3#100#20180702145901!ibabywifi001,88:12:4e:e1:78:5a,-70!ibabywifi002,64:09:80:08:54:43,-91!ibabywifi003,9c:21:6a:d3:65:14,-79!ibaby004,06:69:6c:41:7e:dd,-89!ibaby005,d0:c7:c0:b8:9b:e3,-75!ibaby006,10:6f:3f:38:1e:1b,-90!#0E121.411783N31.178125T20080121165030000030015##";

		System.out.println(t.length());
	}
}
