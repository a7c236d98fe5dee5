/*
 * Reads and writes rows of the position table, keyed by terminal ID and mapped to and from
 * Position objects. Each method opens the shared database, runs one statement and closes it again,
 * so no connection is held between calls. select returns the row ID that update needs, while
 * insert creates a new row.
 */
package com.belteZa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PositionDB extends GKDbHelper{
	public PositionDB(Context context) {
		super(context);
	}
	
	public Position select(String terminalId)
	{
		Position u = null;
		SQLiteDatabase db=this.getReadableDatabase();
		// The terminal ID is bound as a parameter, so it is passed as a value and not spliced into
		// the SQL text.
		String sql="select * from "+POSITION_DB+" where "+TERMINALID+"=?";
		Cursor cursor=db.rawQuery(sql, new String[]{terminalId});
		// Only the first matching row is mapped, and null is returned when no row matches.
		if(cursor.moveToFirst())
		{
			u = new Position();
			u.setId(cursor.getInt(cursor.getColumnIndex(ID)));
			u.setTerminalId(cursor.getString(cursor.getColumnIndex(TERMINALID)));
			u.setIsGps(cursor.getString(cursor.getColumnIndex(ISGPS)));
			u.setRadius(cursor.getString(cursor.getColumnIndex(RADIUS)));
			u.setAddress(cursor.getString(cursor.getColumnIndex(POSITION_DB_ADDRESS)));
			u.setLastLatLng(cursor.getString(cursor.getColumnIndex(USER_DB_LASTLATLNG)));
			u.setPositionTime(cursor.getString(cursor.getColumnIndex(POSITION_DB_POSITIONTIME)));
		}
		cursor.close();
		db.close();
		return u;
	}
	
	public long insert(String terminal, String address,
			String positionTime, String lastLatLng,
			String isgps, String radius){
		SQLiteDatabase db=this.getWritableDatabase();
		ContentValues cv =new ContentValues();

		cv.put(TERMINALID, terminal);
		cv.put(ISGPS, isgps);
		cv.put(RADIUS, radius);
		
		cv.put(POSITION_DB_ADDRESS, address);
		cv.put(USER_DB_LASTLATLNG, lastLatLng);
		cv.put(POSITION_DB_POSITIONTIME, positionTime);
		// Returns the new row ID, or -1 if SQLite rejects the insert.
		long row=db.insert(POSITION_DB, null, cv);
		db.close();
		return row;
	}
	
	public void update(int id, String terminal, String address,
			String positionTime, String lastLatLng,
			String isgps, String radius){
		SQLiteDatabase db=this.getWritableDatabase();
		
		String where =ID + " = ?";
		String[] whereValue ={Integer.toString(id)};
		
		ContentValues cv =new ContentValues();
		
		cv.put(TERMINALID, terminal);
		cv.put(ISGPS, isgps);
		cv.put(RADIUS, radius);
		
		cv.put(POSITION_DB_ADDRESS, address);
		cv.put(USER_DB_LASTLATLNG, lastLatLng);
		cv.put(POSITION_DB_POSITIONTIME, positionTime);
		// Every column except ID is overwritten, so null arguments clear stored values; an ID that
		// matches no row changes nothing and reports no error.
		db.update(POSITION_DB, cv, where, whereValue);
		db.close();
	}
}
