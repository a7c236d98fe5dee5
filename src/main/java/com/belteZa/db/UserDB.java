/*
 * Saves and loads the local user record as a User object mapped to the user table. select reads
 * only the first row, so a second inserted row would not be returned by it. update, given the ID
 * from select, changes the row that select sees. Each call opens and closes the shared database.
 */
package com.belteZa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class UserDB extends GKDbHelper {

	public UserDB(Context context) {
		super(context);
	}

	// 查询本地数据
	public User select() {
		User u = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// There is no where clause or ordering, so the first row is whichever SQLite returns
		// first; an empty table gives null.
		Cursor cursor = db.query(USER_DB, null, null, null, null, null, null);
		if (cursor.moveToFirst()) {
			u = new User();
			u.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			u.setCode(cursor.getString(cursor.getColumnIndex(USER_DB_CODE)));
			u.setPassword(cursor.getString(cursor
					.getColumnIndex(USER_DB_PASSWORD)));
			u.setRememberPw(cursor.getInt(cursor
					.getColumnIndex(USER_DB_REMEMBERPW)));
			u.setLastLatLng(cursor.getString(cursor
					.getColumnIndex(USER_DB_LASTLATLNG)));
			u.setHastrack(cursor.getInt(cursor
					.getColumnIndex(USER_DB_HASTRACK)));
			u.setIsgps(cursor.getInt(cursor.getColumnIndex(USER_DB_ISGPS)));
			u.setTerminalPhoneNum(cursor.getString(cursor
					.getColumnIndex(USER_DB_TERMINALPHONENUM)));
			u.setStudentId(cursor.getString(cursor
					.getColumnIndex(USER_DB_STUDENTID)));
			u.setIsTeacher(cursor.getInt(cursor
					.getColumnIndex(USER_DB_ISTEACHER)));
		}

		cursor.close();
		db.close();
		return u;
	}

	public long insert(String code, String password, int rememberPw,
			String lastLatLng, int isTeacher,int hasTrack, int isgps,
			String terminalPhoneNum, String studentId) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(USER_DB_CODE, code);
		cv.put(USER_DB_PASSWORD, password);
		cv.put(USER_DB_REMEMBERPW, rememberPw);
		cv.put(USER_DB_LASTLATLNG, lastLatLng);
		cv.put(USER_DB_ISTEACHER, isTeacher);
		cv.put(USER_DB_HASTRACK, hasTrack);
		cv.put(USER_DB_ISGPS, isgps);
		cv.put(USER_DB_TERMINALPHONENUM, terminalPhoneNum);
		cv.put(USER_DB_STUDENTID, studentId);
		// Returns the new row ID, or -1 on failure; an existing row does not stop a new one from
		// being added.
		long row = db.insert(USER_DB, null, cv);
		db.close();
		return row;
	}

	/**
	 * All nine columns are rewritten from the arguments, so a caller changing one value must also
	 * pass the others as stored, for example as read by select.
	 */
	public void update(int id, String code, String password, int rememberPw,
			String lastLatLng,int isTeacher, int hasTrack, int isgps,
			String terminalPhoneNum, String studentId) {
		SQLiteDatabase db = this.getWritableDatabase();
		String where = ID + " = ?";
		String[] whereValue = { Integer.toString(id) };
		ContentValues cv = new ContentValues();
		cv.put(USER_DB_CODE, code);
		cv.put(USER_DB_PASSWORD, password);
		cv.put(USER_DB_REMEMBERPW, rememberPw);
		cv.put(USER_DB_LASTLATLNG, lastLatLng);
		cv.put(USER_DB_ISTEACHER, isTeacher);
		cv.put(USER_DB_HASTRACK, hasTrack);
		cv.put(USER_DB_ISGPS, isgps);
		cv.put(USER_DB_TERMINALPHONENUM, terminalPhoneNum);
		cv.put(USER_DB_STUDENTID, studentId);
		// The row count returned by update is discarded, so an ID that matches no row changes
		// nothing and raises no error.
		db.update(USER_DB, cv, where, whereValue);
		db.close();
	}
}
