/*
 * Keeps one record per terminal ID, holding a date string, a long time value and a week count
 * string. select looks the record up by terminal, insert adds it when a terminal ID is given, and
 * update rewrites the three values by row ID. Each call opens and closes the shared database.
 */
package com.belteZa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TrackCountDB extends GKDbHelper{
	public TrackCountDB(Context context) {
		super(context);
	}
	
	public TrackCount select(String terminalId)
	{
		TrackCount u = null;
		SQLiteDatabase db=this.getReadableDatabase();
		String where = TRACKCOUNT_DB_TERMINALID + " = ?";
		String[] whereValue ={terminalId};
		Cursor cursor = db.query(
				TRACKCOUNT_DB, null, where, whereValue, null, null, null);
		// Only the first matching row is mapped; null means the terminal has no record yet.
		if(cursor.moveToFirst())
		{
			u = new TrackCount();
			u.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			u.setTerminalId(cursor.getString(cursor.getColumnIndex(TRACKCOUNT_DB_TERMINALID)));
			u.setDate(cursor.getString(cursor.getColumnIndex(TRACKCOUNT_DB_DATE)));
			// getLong matches the BIGINT column, so a long stored by insert comes back whole.
			u.setTime(cursor.getLong(cursor.getColumnIndex(TRACKCOUNT_DB_TIME)));
			u.setWeekCount(cursor.getString(cursor.getColumnIndex(TRACKCOUNT_DB_WEEKCOUNT)));
		}
		cursor.close();
		db.close();
		return u;
	}
	
	public long insert(String terminalId, String date, long time, String weekCount){
		long row = 0;
		// A null or empty terminal ID writes nothing and returns 0; otherwise the result is the
		// new row ID, or -1 on failure.
		if(terminalId!=null && terminalId.length()>=1 )
		{
			SQLiteDatabase db=this.getWritableDatabase();
			ContentValues cv =new ContentValues();
			
			cv.put(TRACKCOUNT_DB_TERMINALID, terminalId);
			cv.put(TRACKCOUNT_DB_DATE, date);
			cv.put(TRACKCOUNT_DB_TIME, time);
			cv.put(TRACKCOUNT_DB_WEEKCOUNT, weekCount);
			
			row=db.insert(TRACKCOUNT_DB, null, cv);
			db.close();
		}
		
		return row;
	}
	
	public void update(int id, String date, long time, String weekCount ){
		SQLiteDatabase db=this.getWritableDatabase();
		String where =ID + " = ?";
		String[] whereValue ={Integer.toString(id)};
		ContentValues cv =new ContentValues();
		
		cv.put(TRACKCOUNT_DB_DATE, date);
		cv.put(TRACKCOUNT_DB_TIME, time);
		cv.put(TRACKCOUNT_DB_WEEKCOUNT, weekCount);
		
		// The terminal ID is not in cv, so the row keeps its terminal; an ID that matches no row
		// updates nothing without error.
		db.update(TRACKCOUNT_DB, cv, where, whereValue);
		db.close();
	}
}
