/*
 * Defines the local SQLite schema that the table classes in this package share. It names the
 * tables and columns, creates five tables on a fresh install, and runs stepwise upgrades for
 * databases made under versions 1 and 2. Each table class extends this helper, so they all open
 * the same database file and use these constants in their SQL and ContentValues. Every table has
 * an autoincrement integer key named by ID.
 */
package com.belteZa.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class GKDbHelper extends SQLiteOpenHelper {
	//当前数据库名
	private static final String name="belteZa_paxy";
	//当前数据库版本号
	private static final int version=3;
	
	//终端表 ,定位字段说名，可以参考相应实体类@Position
	public static final String POSITION_DB = "t_Position";
	public static final String RADIUS 	= "radius";
	public static final String ISGPS 	= "isGps";
	public static final String POSITION_DB_ADDRESS 	= "address";
	public static final String POSITION_DB_POSITIONTIME	= "positionTime";
	/**
	 * Same string as TERMINALID and TRACKCOUNT_DB_TERMINALID, so any of the three names the
	 * terminal column in the position table.
	 */
	public static final String SYNCMSG_DB_TERMINALID	= "terminalId";
	
	
	//用户表信息，字段说名，可以参考相应实体类@User
	public static final String ID="id";
	public static final String USER_DB ="t_User";
	public static final String USER_DB_CODE ="code";
	public static final String USER_DB_PASSWORD = "password";
	public static final String USER_DB_REMEMBERPW = "rememberPw";
	public static final String USER_DB_LASTLATLNG = "lastLatLng";
	public static final String USER_DB_HASTRACK = "hastrack";
	public static final String USER_DB_ISGPS = "isgps";
	public static final String USER_DB_TERMINALPHONENUM = "terminalPhoneNum";
	public static final String USER_DB_STUDENTID = "studentId";
	public static final String USER_DB_ISTEACHER = "isTeacher";
	
	
	//同步消息表信息，字段说名，可以参考相应实体类@SyncMsg
	public static final String SYNCMSG_DB ="t_SyncMsg";
	public static final String SYNCMSG_DB_DATE ="syncdate";
	public static final String SYNCMSG_DB_STUDENTID = "studentId";
	public static final String SYNCMSG_DB_COUNT = "synccount";
	public static final String SYNCMSG_DB_TYPE = "synctype";
	public static final String TERMINALID 			="terminalId";
	
	//里程表信息，字段说名，可以参考相应实体类@TrackCount
	public static final String TRACKCOUNT_DB = "t_TrackCount";
	public static final String TRACKCOUNT_DB_TERMINALID = "terminalId";
	public static final String TRACKCOUNT_DB_DATE = "countdate";
	public static final String TRACKCOUNT_DB_TIME = "counttime";
	public static final String TRACKCOUNT_DB_WEEKCOUNT = "weekcount";
	
	//新消息通知
	public static final String STUDENTNEWMSG_DB = "t_StudentNewMsg";
	public static final String STUDENTNEWMSG_DB_NEWMSGTIME = "newMsgTime";
	public static final String STUDENTNEWMSG_DB_READMSGTIME = "readMsgTime";
	public static final String STUDENTNEWMSG_DB_STUDENTID = "studentId";
	public static final String STUDENTNEWMSG_DB_TYPE = "nmtype";
	
	public GKDbHelper(Context context) {
		// The database file is opened on the first getReadableDatabase or getWritableDatabase
		// call, and that is when onCreate or onUpgrade runs.
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when no database file exists yet, so the layout built here must match what
		// onUpgrade produces from older versions.
		String userSql = "CREATE TABLE " + USER_DB + " ("
				+ ID + " INTEGER primary key autoincrement, "
				+ USER_DB_CODE + " TEXT, "
				+ USER_DB_PASSWORD + " TEXT, "
				+ USER_DB_LASTLATLNG + " TEXT, "
				+ USER_DB_ISTEACHER + " INTEGER, "
				+ USER_DB_HASTRACK + " INTEGER, "
				+ USER_DB_ISGPS + " INTEGER, "
				+ USER_DB_TERMINALPHONENUM + " TEXT, "
				+ USER_DB_STUDENTID + " TEXT, "
				+ USER_DB_REMEMBERPW + " INTEGER);";
		
		db.execSQL(userSql);
		
		String msgSql = "CREATE TABLE " + SYNCMSG_DB + " ("
				+ ID + " INTEGER primary key autoincrement, "
				+ SYNCMSG_DB_STUDENTID + " TEXT, "
				+ TERMINALID + " TEXT, "
				+ SYNCMSG_DB_DATE + " TEXT, "
				+ SYNCMSG_DB_COUNT + " INTEGER, "
				+ SYNCMSG_DB_TYPE + " INTEGER);";
		
		db.execSQL(msgSql);
		
		// The time column is BIGINT so a long written by TrackCountDB and read back with getLong
		// keeps its full range.
		String trackCountSql = "CREATE TABLE " + TRACKCOUNT_DB + " ("
				+ ID + " INTEGER primary key autoincrement, "
				+ TRACKCOUNT_DB_TERMINALID + " TEXT, "
				+ TRACKCOUNT_DB_DATE + " TEXT, "
				+ TRACKCOUNT_DB_TIME + " BIGINT, "
				+ TRACKCOUNT_DB_WEEKCOUNT + " TEXT);";
		db.execSQL(trackCountSql);
		
		String studentNewMsgSql = "CREATE TABLE " + STUDENTNEWMSG_DB + " ("
				+ ID + " INTEGER primary key autoincrement, "
				+ STUDENTNEWMSG_DB_TYPE + " INTEGER, "
				+ STUDENTNEWMSG_DB_STUDENTID + " TEXT, "
				+ STUDENTNEWMSG_DB_NEWMSGTIME + " BIGINT, "
				+ STUDENTNEWMSG_DB_READMSGTIME + " BIGINT);";
		db.execSQL(studentNewMsgSql);
		
		// The position table reuses USER_DB_LASTLATLNG as its coordinate column name; PositionDB
		// reads and writes it through that same constant.
		String positionSql = "CREATE TABLE " + POSITION_DB + " ("
				+ ID + " INTEGER primary key autoincrement, "
				+ SYNCMSG_DB_TERMINALID + " TEXT, "
				+ ISGPS  + " TEXT, "
				+ RADIUS + " TEXT, "
				+ POSITION_DB_ADDRESS + " TEXT, "
				+ USER_DB_LASTLATLNG + " TEXT, "
				+ POSITION_DB_POSITIONTIME + " TEXT);";
		
		db.execSQL(positionSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade steps are cumulative. From 1 to 3 this block and the next both run; from 2 to 3
		// only the next one runs. ALTER TABLE adds each column with null in existing rows.
		if(oldVersion==1)
		{
			String sql = "ALTER TABLE " + USER_DB + " ADD COLUMN "
					+ USER_DB_HASTRACK + " INTEGER;";
			db.execSQL(sql);
			
			sql = "ALTER TABLE " + USER_DB + " ADD COLUMN "
					+ USER_DB_ISGPS + " INTEGER;";
			db.execSQL(sql);
			
			sql = "ALTER TABLE " + USER_DB + " ADD COLUMN "
					+ USER_DB_TERMINALPHONENUM + " TEXT;";

			db.execSQL(sql);
			sql = "ALTER TABLE " + USER_DB + " ADD COLUMN "
					+ USER_DB_STUDENTID + " TEXT;";
			db.execSQL(sql);
			
			
		}
		//版本1和2都还没有定位表
		if(oldVersion<=2){
			String sql = "CREATE TABLE " + POSITION_DB + " ("
					+ ID + " INTEGER primary key autoincrement, "
					+ SYNCMSG_DB_TERMINALID + " TEXT, "
					+ ISGPS  + " TEXT, "
					+ RADIUS + " TEXT, "
					+ POSITION_DB_ADDRESS + " TEXT, "
					+ USER_DB_LASTLATLNG + " TEXT, "
					+ POSITION_DB_POSITIONTIME + " TEXT);";
			db.execSQL(sql);
		}
	}

}
