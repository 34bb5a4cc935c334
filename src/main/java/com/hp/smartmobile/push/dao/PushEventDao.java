/*
 * Maps PushEvent objects to rows of the PUSHMSG table through a shared SQLiteOpenHelper, keyed by
 * the _UUID column. Writes go through insert, update and remove. Reads come from findById, findAll
 * and getLatestOnGoingPushMessage, which each rebuild PushEvent objects column by column and close
 * their cursor in a finally block. CREATETIME is stored as epoch milliseconds and turned back into
 * a Date on read, and it also orders the list queries newest first.
 */
package com.hp.smartmobile.push.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hp.smartmobile.push.PushEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PushEventDao {
	/**
	 * Source of readable and writable database handles; every method asks it for a handle on each
	 * call rather than keeping one in a field.
	 */
	private SQLiteOpenHelper dbHelper;
	
	public PushEventDao(SQLiteOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
	}

	/**
	 * Request the vo by id
	 * @param id
	 * @return
	 */
	public PushEvent findById (Object id) {
        Cursor cusor = null;
        PushEvent msg = null;
		try{
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // id must not be null, since its toString() builds both the query argument and the
            // returned uuid; an id with no matching row leaves msg null.
            cusor = db.query("PUSHMSG", null, "_UUID=?", new String[]{id.toString()}, null, null, null);
            while (cusor.moveToNext()) {
            	msg = new PushEvent();
            	msg.setUuid(id.toString());
            	msg.setAlert(cusor.getString(cusor.getColumnIndex("ALERT")));
            	msg.setData(cusor.getString(cusor.getColumnIndex("DATA")));
            	msg.setAppId(cusor.getString(cusor.getColumnIndex("APP")));
            	msg.setType(cusor.getString(cusor.getColumnIndex("TYPE")));
            	msg.setStatus(cusor.getInt(cusor.getColumnIndex("STATUS")));
                Date createTime = new Date(cusor.getLong(cusor.getColumnIndex("CREATETIME")));
                msg.setCreateTime(createTime);
            	
                // Only the first matching row is mapped and the loop exits after it, so duplicate
                // uuids still yield a single object.
                break;
            }
		}finally{
			if (cusor != null) {
                cusor.close();
            }
		}
		
		return msg;
	}

	/**
	 * Insert new vo into the database
	 * @param vo
	 * @return
	 */
	public long insert(PushEvent vo) {
		// A missing uuid is generated here and written back into vo, so after insert the caller's
		// object carries the key its row was stored under.
		if (vo.getUuid() == null) {
			vo.setUuid(UUID.randomUUID().toString());
		}
		ContentValues values = new ContentValues();
		values.put("_UUID", vo.getUuid());
		values.put("ALERT", vo.getAlert());
		values.put("TYPE", vo.getType());
		values.put("DATA", vo.getData());
		values.put("APP", vo.getAppId());
		// getCreateTime() must be non-null; the Date is stored as its millisecond value, e.g. a
		// Date 1500 ms after the epoch is stored as 1500.
		values.put("CREATETIME", vo.getCreateTime().getTime());
		values.put("STATUS", vo.getStatus());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Returns the new row id, or -1 if the insert fails.
        return db.insert("PUSHMSG", null, values);
	}
	
	public long update (PushEvent vo) {
		ContentValues values = new ContentValues();
		values.put("ALERT", vo.getAlert());
		values.put("CREATETIME", vo.getCreateTime().getTime());
		values.put("DATA", vo.getData());
		values.put("APP", vo.getAppId());
		values.put("TYPE", vo.getType());
		values.put("STATUS", vo.getStatus());
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Every column except _UUID is overwritten from vo, so null fields clear stored values;
		// the result is the number of rows whose uuid matched, 0 if none did.
		return db.update("PUSHMSG", values, "_UUID=?", new String[]{vo.getUuid()});
	}

	/**
	 * Remove a vo
	 * @param vo
	 * @return the number of affected vo
	 */
	public long remove (PushEvent vo) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deletes by uuid alone; the other fields of vo are ignored, and a uuid with no row gives
		// 0.
		return db.delete("PUSHMSG", "_UUID=?", new String[]{vo.getUuid()});
	}

	/**
	 * Find all vo
	 * @return
	 */
	public List<PushEvent> findAll () {
		Cursor cusor = null;
		List<PushEvent> result = new ArrayList<PushEvent>();
		try{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// No filter and ordered by CREATETIME descending, so the newest event comes first; an
			// empty table gives an empty list, not null.
			cusor = db.query("PUSHMSG", null, null, null, null, null, "CREATETIME DESC");
			while (cusor.moveToNext()) {
				PushEvent vo = new PushEvent();
				vo.setUuid(cusor.getString(cusor.getColumnIndex("_UUID")));
				vo.setAlert(cusor.getString(cusor.getColumnIndex("ALERT")));
				vo.setData(cusor.getString(cusor.getColumnIndex("DATA")));
				vo.setAppId(cusor.getString(cusor.getColumnIndex("APP")));
				vo.setType(cusor.getString(cusor.getColumnIndex("TYPE")));
				vo.setStatus(cusor.getInt(cusor.getColumnIndex("STATUS")));
				Date createTime = new Date(cusor.getLong(cusor.getColumnIndex("CREATETIME")));
				vo.setCreateTime(createTime);
				
				result.add(vo);
			}
		}finally{
			if (cusor != null) {
                cusor.close();
            }
		}
		return result;
	}
	
	/**
	 * 查询status为1的最新一条消息
	 * @return
	 */
	public PushEvent getLatestOnGoingPushMessage (){
	        Cursor cusor = null;
	        PushEvent msg = null;
			try{
	            SQLiteDatabase db = dbHelper.getReadableDatabase();
	            // Same mapping as findById, but filtered on STATUS 1 and sorted newest first, so
	            // the single row kept is the most recent one; the result is null when no row has
	            // that status.
	            cusor = db.query("PUSHMSG", null, "STATUS=?", new String[]{ Integer.toString(1) }, null, null, "CREATETIME DESC");
	            while (cusor.moveToNext()) {
	            	msg = new PushEvent();
	            	msg.setUuid(cusor.getString(cusor.getColumnIndex("_UUID")));
	            	msg.setAlert(cusor.getString(cusor.getColumnIndex("ALERT")));
	            	msg.setData(cusor.getString(cusor.getColumnIndex("DATA")));
	            	msg.setAppId(cusor.getString(cusor.getColumnIndex("APP")));
	            	msg.setType(cusor.getString(cusor.getColumnIndex("TYPE")));
	            	msg.setStatus(cusor.getInt(cusor.getColumnIndex("STATUS")));
	                Date createTime = new Date(cusor.getLong(cusor.getColumnIndex("CREATETIME")));
	                msg.setCreateTime(createTime);
	            	
	                break;
	            }
			}finally{
				if (cusor != null) {
	                cusor.close();
	            }
			}
			
			return msg;
	}
	
}
