/*
 * Stores one sync record per owner and type, holding a date string and a count; the owner is
 * either a terminal ID or a student ID. The terminal and student versions of select and insert
 * fill only their own ID column and leave the other null. update changes a row by its ID whatever
 * its owner. Each call opens and closes the shared database.
 */
package com.belteZa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SyncMsgDB extends GKDbHelper{
	/**
	 * Type codes written to the synctype column; lookups match on type plus owner ID, so each type
	 * keeps its own record.
	 */
	public static int TYPE_ACT = 1;
	public static int TYPE_TRACK = 2;
	public static int TYPE_SCHOOL_CHECK = 3;
	public static int TYPE_ALARM_RECORD = 4;
	public SyncMsgDB(Context context) {
		super(context);
	}
	
	public SyncMsg selectTerminal(String terminalId, int type)
	{
		SyncMsg u = null;
		SQLiteDatabase db=this.getReadableDatabase();
		// Only the first matching row is used, and null is returned when none matches. Rows made
		// by insertStudent have a null terminal column, so this query never finds them.
		Cursor cursor = db.query(
				SYNCMSG_DB, null, SYNCMSG_DB_TYPE + "=? and "+TERMINALID + "=?", new String[]{""+type, terminalId}, 
				null, null, null);
		if(cursor.moveToFirst())
		{
			u = new SyncMsg();
			// The student column is not read here, so the returned object carries only the
			// terminal ID.
			u.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			u.setTerminalId(cursor.getString(cursor.getColumnIndex(TERMINALID)));
			u.setDate(cursor.getString(cursor.getColumnIndex(SYNCMSG_DB_DATE)));
			u.setCount(cursor.getInt(cursor.getColumnIndex(SYNCMSG_DB_COUNT)));
			u.setType(cursor.getInt(cursor.getColumnIndex(SYNCMSG_DB_TYPE)));
		}
		cursor.close();
		db.close();
		return u;
	}
	
	public SyncMsg selectStudent(String studentId, int type)
	{
		SyncMsg u = null;
		SQLiteDatabase db=this.getReadableDatabase();
		Cursor cursor = db.query(
				SYNCMSG_DB, null, SYNCMSG_DB_TYPE + "=? and "+SYNCMSG_DB_STUDENTID + "=?", new String[]{""+type, studentId}, 
				null, null, null);
		if(cursor.moveToFirst())
		{
			u = new SyncMsg();
			u.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			// The terminal column is not read here, so the returned object carries only the
			// student ID.
			u.setStudentId(cursor.getString(cursor.getColumnIndex(SYNCMSG_DB_STUDENTID)));
			u.setDate(cursor.getString(cursor.getColumnIndex(SYNCMSG_DB_DATE)));
			u.setCount(cursor.getInt(cursor.getColumnIndex(SYNCMSG_DB_COUNT)));
			u.setType(cursor.getInt(cursor.getColumnIndex(SYNCMSG_DB_TYPE)));
		}
		cursor.close();
		db.close();
		return u;
	}
	
	public long insertTerminal(String terminalId, String date, int count, int type){
		long row = 0;
		// A null or empty terminal ID skips the insert and returns 0; otherwise the result is the
		// new row ID, or -1 on failure.
		if(terminalId!=null && terminalId.length()>=1 )
		{
			SQLiteDatabase db=this.getWritableDatabase();
			ContentValues cv =new ContentValues();
			cv.put(TERMINALID, terminalId);
			
			cv.put(SYNCMSG_DB_DATE, date);
			cv.put(SYNCMSG_DB_COUNT, count);
			cv.put(SYNCMSG_DB_TYPE, type);
			row=db.insert(SYNCMSG_DB, null, cv);
			db.close();
		}
		
		return row;
	}
	
	public long insertStudent(String studentId, String date, int count, int type){
		long row = 0;
		// Same guard as insertTerminal; the terminal column of the new row stays null.
		if(studentId!=null && studentId.length()>=1)
		{
			SQLiteDatabase db=this.getWritableDatabase();
			ContentValues cv =new ContentValues();
			cv.put(SYNCMSG_DB_STUDENTID, studentId);
			
			cv.put(SYNCMSG_DB_DATE, date);
			cv.put(SYNCMSG_DB_COUNT, count);
			cv.put(SYNCMSG_DB_TYPE, type);
			
			row=db.insert(SYNCMSG_DB, null, cv);
			db.close();
		}
		
		return row;
	}
	
	/**
	 * Owner columns are left untouched, so a row keeps its terminal or student ID. The type is
	 * rewritten, so passing another type moves the record to a different lookup key.
	 */
	public void update(int id, String date, int count, int type){
		SQLiteDatabase db=this.getWritableDatabase();
		String where =ID + " = ?";
		String[] whereValue ={Integer.toString(id)};
		ContentValues cv =new ContentValues();
		
		cv.put(SYNCMSG_DB_DATE, date);
		cv.put(SYNCMSG_DB_COUNT, count);
		cv.put(SYNCMSG_DB_TYPE, type);
		db.update(SYNCMSG_DB, cv, where, whereValue);
		db.close();
	}
}
