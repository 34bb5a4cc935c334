/*
 * SQLiteOpenHelper for the push store. The caller supplies the database name and version, the
 * table is created on first open, and an upgrade to a newer version recreates it empty.
 */
package com.hp.smartmobile.push.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the push database whose PUSHMSG table PushEventDao reads and writes.
 */
public class PushSerivceStorageHelper extends SQLiteOpenHelper {

	public PushSerivceStorageHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _UUID is the primary key, so two messages with the same uuid cannot both be stored.
		db.execSQL("CREATE TABLE PUSHMSG (_UUID TEXT PRIMARY KEY, ALERT TEXT, TYPE TEXT, DATA TEXT,"
				+ " APP TEXT, CREATETIME INTEGER, STATUS INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops every stored push message instead of migrating them.
		db.execSQL("DROP TABLE IF EXISTS PUSHMSG");
		onCreate(db);
	}
}
