/*
 * Generic SQLite store for AtmobileObject subclasses, where each subclass names its table and adds
 * its own columns in object2Cv and cursor2Object. Every row keeps the object's class name in
 * _CLASS, and cursor2Object rebuilds the object by reflection from that name before a subclass
 * fills in the rest. Each call opens the database through the shared SQLiteOpenHelper.
 */
package com.bellelor.kfcmos3.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.bellelor.kfcmos3.persist.Columns;
import com.bellelor.kfcmos3.vo.AtmobileObject;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public abstract class AtmobileDao<T extends AtmobileObject> {
	private static final String TAG = "AtMobileDao";
	protected SQLiteOpenHelper dbHelper;

	/**
	 * construction method
	 */
	public AtmobileDao(SQLiteOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	protected abstract String tableName();

	protected String idColumnName() {
		return Columns._ID;
	}

	/**
	 * insert
	 */
	public T insert(T object) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		ContentValues values = object2Cv(object);
		// The id is dropped so SQLite assigns one; the returned object keeps its old id, since
		// insertId is only tested. SQLiteDatabase.insert gives -1 on failure, which leads to null
		// here.
		values.remove(idColumnName());

		long insertId = db.insert(tableName(), idColumnName(), values);
		if (insertId <= 0) {
			return null;
		}
		return object;
	}

	/**
	 * modify operation
	 */
	public int update(T object) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		ContentValues values = object2Cv(object);

		// All mapped columns, _ID and _CLASS included, are rewritten on the row whose id matches;
		// the return is the number of rows changed, 0 if none.
		return db.update(tableName(), values,
				idColumnName() + "=?", //where
				new String[] {String.valueOf(object.getId())}); //where values
	}

	public int delete(T object) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		return db.delete(tableName(), idColumnName() + "=?",
				new String[] {String.valueOf(object.getId())});
	}

	/**
	 * query all
	 */
	public ArrayList<T> findAll() {
		ArrayList<T> objects = new ArrayList<T>();
		// A subclass returning null from idColumnName gets an empty list here and null from
		// findById.
		if (idColumnName() != null) {
			Cursor cursor = null;
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();

			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(tableName());
			try {
				cursor = qb.query(db, null, null, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						T object = cursor2Object(cursor);
						// A row that cannot be rebuilt (cursor2Object gave null) is left out.
						if (object != null) {
							objects.add(object);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return objects;
	}

	public T findById(long id) {
		if (idColumnName() != null) {
			Cursor cursor = null;
			SQLiteDatabase db = this.dbHelper.getReadableDatabase();

			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables(tableName());
			try {
				cursor = qb.query(
						db,
						null,
						idColumnName() + "=?",
						new String[] {String.valueOf(id)},
						null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					// Only the first matching row is read; null comes back when no row matches or
					// its class cannot be built.
					return cursor2Object(cursor);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return null;
	}

	protected ContentValues object2Cv(T object) {
		ContentValues values = new ContentValues();
		values.put(Columns._ID, object.getId());
		values.put(Columns._CLASS, object.getClass().getName());
		return values;
	}

	public T cursor2Object(Cursor cursor) {
		T object = null;
		String className;
		try {
			className = cursor.getString(cursor
					.getColumnIndex(Columns._CLASS));
			// Needs a public no-argument constructor. A missing column makes getColumnIndex return
			// -1 and the read throw; any such failure is logged and yields null.
			object = (T) Class.forName(className).newInstance();
			object.setId(cursor.getLong(cursor.getColumnIndex(Columns._ID)));
		} catch (Exception e) {
			getLogger().warn(e.toString(), e);
			object = null;
		}
		return object;
	}

	private static Logger getLogger() {
		return Logger.getLogger(TAG);
	}

}
