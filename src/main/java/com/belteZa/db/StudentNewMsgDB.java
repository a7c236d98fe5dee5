/*
 * Tracks, per student and message type, when the latest new message arrived and when messages were
 * last read, as two long timestamps in one row. select finds the row for a student and type, and
 * insert creates it. The two update methods each change one timestamp by row ID and leave the
 * other as it was. Each call opens and closes the shared database itself.
 */
package com.belteZa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class StudentNewMsgDB extends GKDbHelper{
	
	//考勤消息
	public static int TYPE_QINGJIA = 3;
	//作业消息
	public static int TYPE_ZUOYE = 10;
	//点评
	public static int TYPE_REVIEWS = 9;
	//全部
	public static int TYPE_ALL = 1;
	
	public StudentNewMsgDB(Context context) {
		super(context);
	}
	
	public StudentNewMsg select(String studentId, int type)
	{
		StudentNewMsg stu = null;
		SQLiteDatabase db=this.getReadableDatabase();
		// The int type is bound as text, so 3 becomes "3"; SQLite converts it when comparing
		// against the INTEGER column.
		Cursor cursor = db.query(
				STUDENTNEWMSG_DB, null, STUDENTNEWMSG_DB_TYPE+"=? and "+STUDENTNEWMSG_DB_STUDENTID+"=?", new String[]{""+type, studentId}, 
				null, null, null);
		if(cursor.moveToFirst())
		{
			stu = new StudentNewMsg();
			stu.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			// Type and student ID are set from the arguments, not from the cursor, because the
			// query already matched them.
			stu.setType(type);
			stu.setStudentId(studentId);
			stu.setNewMsgTime(cursor.getLong(cursor.getColumnIndex(STUDENTNEWMSG_DB_NEWMSGTIME)));
			stu.setReadMsgTime(cursor.getLong(cursor.getColumnIndex(STUDENTNEWMSG_DB_READMSGTIME)));
		}
		cursor.close();
		db.close();
		return stu;
	}
	
	public long insert(String studentId, int type, long newMsgTime, long readMsgTime){
		long row = 0;
		// A null or empty student ID writes nothing and returns 0. That value differs from
		// SQLite's -1 failure result and from real autoincrement IDs, which start at 1.
		if(studentId != null && studentId.length()>=1)
		{
			SQLiteDatabase db=this.getWritableDatabase();
			
			ContentValues cv =new ContentValues();
			
			cv.put(STUDENTNEWMSG_DB_TYPE, type);
			cv.put(STUDENTNEWMSG_DB_STUDENTID, studentId);
			cv.put(STUDENTNEWMSG_DB_NEWMSGTIME, newMsgTime);
			cv.put(STUDENTNEWMSG_DB_READMSGTIME, readMsgTime);
			
			row=db.insert(STUDENTNEWMSG_DB, null, cv);
			db.close();
		}
		
		return row;
	}
	
	public void updateNewMsgTime(int id, long newMsgTime){
		
		SQLiteDatabase db=this.getWritableDatabase();
		
		String where =ID + " = ?";
		String[] whereValue ={Integer.toString(id)};
		
		ContentValues cv =new ContentValues();
		
		// Only the new-message time is put, so the read time in the same row is kept.
		cv.put(STUDENTNEWMSG_DB_NEWMSGTIME, newMsgTime);
		
		db.update(STUDENTNEWMSG_DB, cv, where, whereValue);
		db.close();
		
	}
	
	public void updateReadMsgTime(int id, long readMsgTime){
		
		SQLiteDatabase db=this.getWritableDatabase();
		
		String where =ID + " = ?";
		String[] whereValue ={Integer.toString(id)};
		
		ContentValues cv =new ContentValues();
		
		cv.put(STUDENTNEWMSG_DB_READMSGTIME, readMsgTime);
		
		db.update(STUDENTNEWMSG_DB, cv, where, whereValue);
		db.close();
		
	}
}
