/*
 * Opens logatmobile.db at version 1 and, on first creation, builds the single LOG table whose
 * names match Columns and Tables.
 */
package com.bellelor.kfcmos3.persist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDatabase extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;

	private static final String DB = "logatmobile.db";

	public LogDatabase(Context context) {
		super(context, DB, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _ID as INTEGER PRIMARY KEY is SQLite's row id, so an insert without it gets a new id.
		String createLogSql = "CREATE TABLE LOG ("
				+ "_ID INTEGER PRIMARY KEY, "
				+ "_CLASS TEXT, "
				+ "log_dest TEXT, "
		    	+ "log_string TEXT, "
				+ "log_time INTEGER);";
		db.execSQL(createLogSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
	}
}
