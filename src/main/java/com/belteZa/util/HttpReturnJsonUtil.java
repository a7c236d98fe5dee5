/*
 * Reads the status block of a JSON response, the object under "result" with an int "errorcode" and
 * a string "errormsg". A missing or mistyped key gives a fallback value instead of an exception.
 */
package com.belteZa.util;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpReturnJsonUtil
{
	public static boolean isSuccess(JSONObject json)
	{
		// Only a code of 0 counts as success, and a missing code reads as -1, so it fails.
		return getErrorCode(json) == 0;
	}
	
	public static int getErrorCode(JSONObject json)
	{
		int errorcode = -1;
		try
		{
			errorcode = json.getJSONObject("result").getInt("errorcode");
		}
		catch (JSONException e)
		{
			
		}
		return errorcode;
	}
	
	public static String getErrorMsg(JSONObject json)
	{
		String msg = "";
		try
		{
			msg = json.getJSONObject("result").getString("errormsg");
		}
		catch (JSONException e)
		{
			
		}
		return msg;
	}
	
	public static String getErrorMsgForTxt(JSONObject json)
	{
		String msg = "";
		try
		{
			msg = json.getJSONObject("result").getString("errormsg");
		}
		catch (JSONException e)
		{
			
		}
		// A 25-character message keeps its first 20 characters plus "...", giving 23.
		if(msg.length()>20)
		{
			msg = msg.substring(0,20)+"...";
		}
		return msg;
	}
}
