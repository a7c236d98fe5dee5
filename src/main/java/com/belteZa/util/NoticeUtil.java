/*
 * Posts status-bar notifications through NotificationManager. Each is built the same way: title,
 * text, ticker, current time, sound and vibration defaults, a green light blinking 1000 ms on and
 * 1000 ms off, auto-cancel and the app icon. Message and notice notifications use the id the
 * caller passes. Sync notifications derive their id from the terminal. Allow-request notifications
 * take a fresh id from createSerialId, whose counter is static state guarded by the class lock.
 */
package com.belteZa.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.belteZa.R;
import com.belteZa.main.EmptyFinishActivity;

import java.util.Calendar;

public class NoticeUtil
{
	
	public static void notifyMsgNotification(Context context,int notificationId,String studentName)
	{
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage("com.belteZa");

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
				LaunchIntent, 16);
		// The ticker joins the name and the fixed notice text with a full-width space.
		mBuilder.setContentTitle(studentName).setContentText("有新的通知")
				.setContentIntent(pendingIntent)
				.setTicker(studentName+"　有新的通知").setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setOngoing(false)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.setLights(Color.GREEN, 1000, 1000)
				.setSmallIcon(R.drawable.ic_launcher);
		// Posting under an id that is already shown replaces that notification instead of adding
		// another.
		mNotificationManager.notify(notificationId, mBuilder.build());
		
	}
	
	public static void notifyNoticeNotification(Context context,int notificationId,String title,String msg)
	{
		//主要是用于公告		
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage("com.belteZa");

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
				LaunchIntent, 16);
		
		mBuilder.setContentTitle(title).setContentText(msg)
				.setContentIntent(pendingIntent)
				.setTicker(msg).setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setOngoing(false)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.setLights(Color.GREEN, 1000, 1000)
				.setSmallIcon(R.drawable.ic_launcher);
		mNotificationManager.notify(notificationId, mBuilder.build());
		
	}
	
	public static void newMsgVibrator(Context context)
	{
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = {200,200,200,200};// 停止 开启 停止 开启
		// A repeat index of -1 plays the pattern once, and the first entry is the delay before the
		// first pulse.
		vibrator.vibrate(pattern,-1);
	}
	
	
	public static void notifySyncMsgNotification(Context context,String terminalId,String msg)
	{
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage("com.belteZa");

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
				LaunchIntent, 16);
		
		
		// terminalId must parse as a decimal int, or Integer.valueOf throws NumberFormatException.
		// Terminal "5" posts under id 300000005, so each terminal keeps only its latest sync
		// notification.
		mBuilder.setContentTitle(terminalId).setContentText(msg)
				.setContentIntent(pendingIntent)
				.setTicker(terminalId+" "+msg).setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setOngoing(false)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.setLights(Color.GREEN, 1000, 1000)
				.setSmallIcon(R.drawable.ic_launcher);
		//同步通知的ID从300000000开始，同一终端的通知会被覆盖
		mNotificationManager.notify(300000000+Integer.valueOf(terminalId), mBuilder.build());
	
	}
	
	public static void notifyAllowRequestNotification(Context context,String terminalId,String msg,String allowRequestId)
	{
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		
		// The two intents form a back stack. The launch intent, carrying terminalId and
		// allowRequestId as extras, opens on top, with EmptyFinishActivity beneath it.
		Intent i = new Intent();
		i.setClass(context, EmptyFinishActivity.class);
		
		Intent i2 = context.getPackageManager().getLaunchIntentForPackage("com.belteZa");
		i2.putExtra("terminalId", terminalId);
		i2.putExtra("allowRequestId", allowRequestId);
		
		Intent[] mIntent ={i,i2};
		
		// A new serial on every call gives each request its own notification and its own
		// PendingIntent request code, so extras of separate requests stay apart.
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same code.
		int serialId = 400000000+createSerialId();
		PendingIntent pendingIntent = PendingIntent.getActivities(context,
				serialId, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		
		mBuilder.setContentTitle(terminalId).setContentText(msg)
				.setContentIntent(pendingIntent)
				.setTicker(terminalId+" "+msg).setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setOngoing(false)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.setLights(Color.GREEN, 1000, 1000)
				.setSmallIcon(R.drawable.ic_launcher);
		//请求通知的ID从400000000开始
		mNotificationManager.notify(serialId, mBuilder.build());
		
	}
	
	/**
	 * Rolling counter shared by every caller of createSerialId and changed only under the class
	 * lock.
	 */
	private static int index = 0;
	/**
	 * Builds an id from three parts that do not overlap: the current second times 1,000,000, the
	 * counter (0 to 99) times 10,000, and a random 0 to 9999. With second 17, counter 3 and random
	 * 4521 the result is 17,000,000 + 30,000 + 4,521 = 17,034,521. Results lie in 0 to 59,999,999,
	 * so adding 400,000,000 stays within int range.
	 */
	public synchronized static int createSerialId()
	{
		
			index++;
			// On reaching 100 the counter wraps to 0, so it cycles through 0 to 99.
			if(index==100)
			{
				index = 0;
			}
			Calendar ca = Calendar.getInstance();
			int num =  (10000 * index) + ((int)(Math.random()*10000)); 
			int timeSecond = ca.get(Calendar.SECOND);
			num = num + 1000000 * timeSecond;
		
		return num;
	}
}
