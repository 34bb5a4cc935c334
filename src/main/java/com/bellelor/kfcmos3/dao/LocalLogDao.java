/*
 * Maps LocalLog objects to the LOG table, adding destination, text and time to the id and class
 * columns kept by AtmobileDao.
 */
package com.bellelor.kfcmos3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.bellelor.kfcmos3.persist.Columns;
import com.bellelor.kfcmos3.persist.Tables;
import com.bellelor.kfcmos3.vo.LocalLog;

public class LocalLogDao extends AtmobileDao<LocalLog> {
	public LocalLogDao(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	@Override
	protected String tableName() {
		return Tables.LOG;
	}

	@Override
	protected ContentValues object2Cv(LocalLog object) {
		ContentValues values = super.object2Cv(object);
		values.put(Columns.LOG_DEST, object.getLogDest());
		values.put(Columns.LOG_STRING, object.getLogString());
		values.put(Columns.LOG_TIME, object.getLogTime());
		return values;
	}

	@Override
	public LocalLog cursor2Object(Cursor cursor) {
		// The base call builds the object and sets its id; null there means the row's class could
		// not be created, so the log fields are skipped.
		LocalLog object = super.cursor2Object(cursor);
		if (object == null) {
			return null;
		}
		object.setLogDest(cursor.getString(cursor.getColumnIndex(Columns.LOG_DEST)));
		object.setLogString(cursor.getString(cursor.getColumnIndex(Columns.LOG_STRING)));
		object.setLogTime(cursor.getLong(cursor.getColumnIndex(Columns.LOG_TIME)));
		return object;
	}

}
