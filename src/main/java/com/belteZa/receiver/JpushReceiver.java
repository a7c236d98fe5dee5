/*
 * Handles JPush broadcasts but acts only on custom messages. Each message text is split into a
 * type code before the first comma and a comma-separated body, and the type picks a branch.
 * Student branches (S1 to S4) keep per-student latest-message times in StudentNewMsgDB, post
 * notifications through NoticeUtil, and pass new times or badges to whichever activities
 * ABDApplication currently holds in static fields. Teacher branches (T1 to T8) update those
 * activities' fields, and one of them also posts a notification. Notification ids come from getId,
 * which maps each student id to a small number.
 */
package com.belteZa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.belteZa.ABDApplication;
import com.belteZa.constant.StringConstant;
import com.belteZa.db.StudentNewMsg;
import com.belteZa.db.StudentNewMsgDB;
import com.belteZa.util.NoticeUtil;

import java.util.HashMap;
import java.util.Map;

public class JpushReceiver extends BroadcastReceiver {
	
	/**
	 * Maps student ids to the numbers that getId hands out. The map is static, so the numbers last
	 * only as long as the process and grow by one entry per distinct student.
	 */
	public static Map<String,Integer> studentIdMap = new HashMap<String, Integer>();
	/**
	 * The next number getId will assign, starting at 1.
	 */
	public static int index = 1;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		
		
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			
			
			
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			
			
			
			// Every exception in this branch is swallowed by the catch below. That covers parsing,
			// bad numbers, missing fields and database or activity calls. Processing just stops at
			// the failing step, and any earlier steps stay done.
			try{
			String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			
			// The payload is "<type>,<rest>"; with no comma (or no text) the split throws, and
			// the catch below drops the message.
			int index = msg.indexOf(",");
			String type = msg.substring(0,index);
			Log.i("type===", type);
			String content = msg.substring(index+1);
				if("S1".equals(type)){
					//type : 学生新消息
					
					
					String[] ss = content.split(",");
					// The S1 body is time, studentId, studentName, msgType. Fewer than four fields
					// throws here and ends processing.
					String time = ss[0];
					String studentId = ss[1];
					String studentName = ss[2];
					String msgType = ss[3];//消息类型
					
					// Truncates the time to whole seconds, for example 1234567 becomes 1234000.
					// Stored times and the compared times then share one resolution.
					long timeL = Long.valueOf(time)/1000*1000;
					int msgTypeI = Integer.valueOf(msgType);
					
					// The message code packs the sender kind in the thousands and the kind of
					// message below that. For example, 1002 gives realType 2 and msgFromType 1.
					int realType = msgTypeI % 1000;
					int msgFromType = msgTypeI / 1000 ;//发送官方还是普通用户
					
					if(msgFromType == StringConstant.MSG_FROM_TYPE_PARENT){
						//普通用户，收的
						if( realType == 2){
							//请假消息
							StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(context);
							// Upsert on (student, type): insert when no row exists, move the time
							// forward only when the new one is later. An equal or older time, such
							// as a repeated push, changes nothing.
							StudentNewMsg studentNewMsg = studentNewMsgDB.select(studentId, StudentNewMsgDB.TYPE_QINGJIA);
							if(studentNewMsg == null){
								studentNewMsgDB.insert(studentId, StudentNewMsgDB.TYPE_QINGJIA, timeL, 0);
							}else if(timeL > studentNewMsg.getNewMsgTime()){
								studentNewMsgDB.updateNewMsgTime(studentNewMsg.getId(), timeL);
							}else{
								//时间早于最新消息时间，忽略
							}
							
							
							//更新消息查看时间
							if( ABDApplication.msgQingjiaReceiveInfoActivity != null
									&& ((ABDApplication)(ABDApplication.msgQingjiaReceiveInfoActivity.getApplication())).getStudentId(context).equals(studentId)
								){
								// An open detail screen for this same student gets its newMsgTime
								// raised, never lowered. Otherwise the menu screen for that
								// student is told to show a new-message mark.
								if(ABDApplication.msgQingjiaReceiveInfoActivity.newMsgTime==null || timeL > ABDApplication.msgQingjiaReceiveInfoActivity.newMsgTime ){
									ABDApplication.msgQingjiaReceiveInfoActivity.newMsgTime = timeL;
								}else{
									//时间早于最新消息时间，忽略
								}
								
							}
							else if(ABDApplication.menuActivity != null && ((ABDApplication)(ABDApplication.menuActivity.getApplication())).getStudentId(context).equals(studentId)){
								ABDApplication.menuActivity.newMsgNotice(studentId, StudentNewMsgDB.TYPE_QINGJIA);
							}
						}
					}
					else {
						//官方消息
						if( realType == 1){
							//任务消息
							StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(context);
							// Same upsert-then-notify pattern as the leave branch, under
							// TYPE_ZUOYE.
							StudentNewMsg studentNewMsg = studentNewMsgDB.select(studentId, StudentNewMsgDB.TYPE_ZUOYE);
							if(studentNewMsg == null){
								studentNewMsgDB.insert(studentId, StudentNewMsgDB.TYPE_ZUOYE, timeL, 0);
							}else if(timeL > studentNewMsg.getNewMsgTime()){
								studentNewMsgDB.updateNewMsgTime(studentNewMsg.getId(), timeL);
							}else{
								//时间早于最新消息时间，忽略
							}
							
							
							//更新消息查看时间
							if( ABDApplication.msgZuoyeReceiveInfoActivity != null
									&& ((ABDApplication)(ABDApplication.msgZuoyeReceiveInfoActivity.getApplication())).getStudentId(context).equals(studentId)
								){
								if(ABDApplication.msgZuoyeReceiveInfoActivity.newMsgTime==null || timeL > ABDApplication.msgZuoyeReceiveInfoActivity.newMsgTime ){
									ABDApplication.msgZuoyeReceiveInfoActivity.newMsgTime = timeL;
								}else{
									//时间早于最新消息时间，忽略
								}
								
							}
							else if(ABDApplication.menuActivity != null && ((ABDApplication)(ABDApplication.menuActivity.getApplication())).getStudentId(context).equals(studentId)){
								ABDApplication.menuActivity.newMsgNotice(studentId, StudentNewMsgDB.TYPE_ZUOYE);
							}
						}
						else if(realType == 3){
							//评价消息
							StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(context);
							StudentNewMsg studentNewMsg = studentNewMsgDB.select(studentId, StudentNewMsgDB.TYPE_REVIEWS);
							if(studentNewMsg == null){
								studentNewMsgDB.insert(studentId, StudentNewMsgDB.TYPE_REVIEWS, timeL, 0);
							}else if(timeL > studentNewMsg.getNewMsgTime()){
								studentNewMsgDB.updateNewMsgTime(studentNewMsg.getId(), timeL);
							}else{
								//时间早于最新消息时间，忽略
							}
							
							// Unlike the other branches, this call does not check whether
							// menuActivity is set or which student it shows.
							ABDApplication.menuActivity.newMsgNotice(studentId, StudentNewMsgDB.TYPE_REVIEWS);
						}
					}
					
					//推送消息
					if (msgTypeI == 6 || msgTypeI == 2 || msgTypeI == 4 || msgTypeI ==7) {
						StudentNewMsgDB studentNewMsgDB = new StudentNewMsgDB(context);
						StudentNewMsg studentNewMsg = studentNewMsgDB.select(studentId, msgTypeI);
						if(studentNewMsg == null){
							studentNewMsgDB.insert(studentId, msgTypeI, timeL, 0);
							Log.i("noticeType----新增", ""+msgTypeI);
							// A system notification is posted only when the stored time is new or
							// advances, so a re-delivered message raises no second alert. The id
							// is 100000000 plus the student's getId number, for example 100000001
							// for the first student seen, so each student has a single id.
							NoticeUtil.notifyMsgNotification(context, 100000000+getId(studentId), studentName);
							
						}else if(timeL > studentNewMsg.getNewMsgTime()){
							studentNewMsgDB.updateNewMsgTime(studentNewMsg.getId(), timeL);
							NoticeUtil.notifyMsgNotification(context, 100000000+getId(studentId), studentName);
						}else{
							//时间早于最新消息时间，忽略
						}
						
						//消息界面 和 系统界面 更新消息查看时间,
						if( ABDApplication.msgReceiveInfoActivity != null
								&& ABDApplication.msgReceiveInfoActivity.isHasInit()
								&& ((ABDApplication)(ABDApplication.msgReceiveInfoActivity.getApplication())).getStudentId(context).equals(studentId)
							){
							if(ABDApplication.msgReceiveInfoActivity.newMsgTime==null || timeL > ABDApplication.msgReceiveInfoActivity.newMsgTime ){
								ABDApplication.msgReceiveInfoActivity.newMsgTime = timeL;
							}else{
								//时间早于最新消息时间，忽略
							}
							
						}else if(ABDApplication.maipuMainActivity != null && ((ABDApplication)(ABDApplication.maipuMainActivity.getApplication())).getStudentId(context).equals(studentId)){
							ABDApplication.maipuMainActivity.newMsgNotice(studentId, msgTypeI);
							Log.i("noticeType----推送", ""+msgTypeI);
						}
					}
				}
				else if("S2".equals(type)){
					//type : 学生自己发送的消息
					String[] ss = content.split(",");
					String time = ss[0];
					String studentId = ss[1];
					String msgType = ss[2];//消息类型
					int msgTypeI = Integer.valueOf(msgType);
					
					int realType = msgTypeI % 1000;
					int msgFromType = msgTypeI / 1000 ;//发送官方还是普通用户
					
					
					//更新消息查看时间
					if( ! (msgFromType == StringConstant.MSG_FROM_TYPE_TEACHER )){
						if( realType == 2){
							//请假消息发送成功
							if( ABDApplication.msgQingjiaSendInfoActivity != null
									&& ((ABDApplication)(ABDApplication.msgQingjiaSendInfoActivity.getApplication())).getStudentId(context).equals(studentId)
								){
								// Unlike S1, the time is used as sent, without rounding to
								// seconds.
								ABDApplication.msgQingjiaSendInfoActivity.newMsgTime = Long.valueOf(time);
							}
							
						}
					}
					
					
					if( ABDApplication.msgSendInfoActivity != null
							&& ((ABDApplication)(ABDApplication.msgSendInfoActivity.getApplication())).getStudentId(context).equals(studentId)
						){
						ABDApplication.msgSendInfoActivity.newMsgTime = Long.valueOf(time);
					}
				}
				else if("S3".equals(type)){
					//type : 考勤，短信
					
					int indexS3 = content.indexOf(",");
					// The S3 body is studentId, then the alert text. Only the first comma splits,
					// so the text itself may contain commas.
					String studentId = content.substring(0,indexS3);
					String alertMsg = content.substring(indexS3+1);
					
					
					if(ABDApplication.menuActivity != null && ABDApplication.menuActivity.menuStudentId.equals(studentId)){
						// Refreshes user info on a new thread, so that work does not run inside
						// onReceive.
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								ABDApplication.menuActivity.getUserInfo();
							}
						}).start();
						
					}
					
					// Alerts always use ids 200000000 plus the student number, which keeps them in
					// a separate range from S1 ids.
					NoticeUtil.notifyNoticeNotification(context, 200000000+getId(studentId), "考勤信息", alertMsg);
					
					
				}
				else if("S4".equals(type)){
					//type : j5同步通知
					int dt1 = content.indexOf(",");
					// The S4 body is j5Type, terminalId, one further field that is skipped, then
					// the message text.
					String j5Type = content.substring(0, dt1);
					content = content.substring(dt1+1);
					int dt2 = content.indexOf(",");
					String terminalId = content.substring(0, dt2);
					content = content.substring(dt2+1);
					
					// j5Type 1, 2 and 3 differ only in which menu activity is marked. Any other
					// value does nothing.
					if("1".equals(j5Type)){
						//bluetoothWifi
						int dt3 = content.indexOf(",");
						// Drops the third field. When the rest has no comma, indexOf returns -1
						// and the whole remainder is kept.
						String messageString = content.substring(dt3+1);
						NoticeUtil.notifySyncMsgNotification(context, terminalId, messageString);
						
						if(ABDApplication.menuActivity != null){
							// 1 (SyncMsgDB.TYPE_ACT) marks the device messages of this terminal as new.
							ABDApplication.menuActivity.setSyncMsgNew(terminalId, 1);
						}
					}else if("2".equals(j5Type)){
						//m1
						int dt3 = content.indexOf(",");
						String messageString = content.substring(dt3+1);
						NoticeUtil.notifySyncMsgNotification(context, terminalId, messageString);
						
						if(ABDApplication.menuY1Activity != null){
							ABDApplication.menuY1Activity.setSyncMsgNew(terminalId, 1);
						}
					}else if("3".equals(j5Type)){
						int dt3 = content.indexOf(",");
						String messageString = content.substring(dt3+1);
						NoticeUtil.notifySyncMsgNotification(context, terminalId, messageString);
						
						if(ABDApplication.menuY2Activity != null){
							ABDApplication.menuY2Activity.setSyncMsgNew(terminalId, 1);
						}
					}
				}
				
				
				
				
				else if("T1".equals(type)){
					//教师新消息
					
					if(ABDApplication.tchMsgReceiveInfoActivity != null ){
						// The T1 body is a single number parsed as the new time. A non-numeric
						// body throws and is discarded by the catch.
						ABDApplication.tchMsgReceiveInfoActivity.newMsgTime = Long.valueOf(content);
					}
					
				}
				else if("T2".equals(type)){
					//教师自己发出的消息
					
					if(ABDApplication.tchMsgSendInfoActivity != null ){
						ABDApplication.tchMsgSendInfoActivity.newMsgTime = Long.valueOf(content);
					}
					
				}
				else if("T3".equals(type)){
					//家长发来的新信息
					if(ABDApplication.tchContactsActivity != null ){
						// Assigns the local index declared above, not the static counter used by
						// getId.
						index = content.indexOf(",");
						// Queues the text before and after the first comma as a two-element pair.
						ABDApplication.tchContactsActivity.newContactInfo.add(new String[]{content.substring(0,index),content.substring(index+1)});
					}
					
				}
				else if("T4".equals(type)){
					//教师班级消息
					if(ABDApplication.tchBanjiMsgSendInfoActivity != null ){
						ABDApplication.tchBanjiMsgSendInfoActivity.newMsgTime = Long.valueOf(content);
					}
					
				}
				else if("T5".equals(type)){
					//教师站内消息
					if(ABDApplication.tchSchoolMsgSendInfoActivity != null ){
						ABDApplication.tchSchoolMsgSendInfoActivity.newMsgTime = Long.valueOf(content);
					}
					
				}
				else if("T6".equals(type)){
					//教师通知消息
					if(ABDApplication.tchNoticeMsgSendInfoActivity != null ){
						// T6 and T7 carry an integer index id, not a time.
						ABDApplication.tchNoticeMsgSendInfoActivity.newIndexId = Integer.valueOf(content);
					}
					
				}
				else if("T7".equals(type)){
					//家长通知消息
					if(ABDApplication.tchNoticeMsgReceiveInfoActivity!= null ){
						ABDApplication.tchNoticeMsgReceiveInfoActivity.newIndexId = Integer.valueOf(content);
					}
					// Every T7 uses the fixed id 500000000, whether or not the receiving screen is
					// open.
					NoticeUtil.notifyNoticeNotification(context, 500000000, "通知提醒", "收到新的通知，请前往收到通知查看");
				}
				else if("T8".equals(type)){
					//已读未读修改，去除红点提示
					if(ABDApplication.tchNoticeMsgReceiveInfoActivity!= null ){
						// T8 passes its whole body to the open notice screen, which clears the
						// matching unread marks.
						ABDApplication.tchNoticeMsgReceiveInfoActivity.removeValues(content);
					}
				}
				
			}catch (Exception e) {
				
			}
			
			
			
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			
			
		}
	}
	
	/**
	 * Returns the number for a student id, assigning the next counter value on first sight. For
	 * example, "A" then "B" then "A" yields 1, 2, 1. It is synchronized so that two concurrent
	 * callers can neither reuse nor skip a number.
	 */
	private static synchronized int getId(String studentId){
		
		Integer id = studentIdMap.get(studentId);
		if(id == null){
			studentIdMap.put(studentId,index);
			id = index;
			index++;
		}
		
		return id;
		
	}
	
	
	
}
