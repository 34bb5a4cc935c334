/*
 * Maps App objects to and from rows of the APP table through the helper's readable and writable
 * databases. findById and findAll share the same column-to-setter mapping, including parsing the
 * EXTENDS column back into a JSONObject, while insert and update share the reverse mapping. The ID
 * column is the row key: insert writes it, and update and remove use it only in the WHERE clause.
 * Each reader closes its cursor in a finally block, whether it returns early or reaches the end.
 */
package com.hp.smartmobile.persistance;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.hp.smartmobile.domain.App;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class SMAppDao extends AppDao {

    private static final String TAG = "SMAppDao";

    public SMAppDao(SMSQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    public App findById(Object id) {
        App app = null;
        Cursor cursor = null;
        try {
            // The id is matched as text through toString(), so a numeric id such as 42 is looked
            // up as "42"; a null id throws NullPointerException here before any query runs.
            cursor = dbHelper.getReadableDatabase().query("APP", null,
                    "ID=?", new String[]{id.toString()},
                    null, null, null);
            // When no row matches, null is returned, and the finally block still closes the
            // cursor.
            if (null == cursor || !cursor.moveToFirst()) {
                return app;
            }

            app = new App();
            // The id is taken from the argument rather than the row, because the query matched on
            // ID.
            app.setId(id.toString());
            app.setLabel(cursor.getString(cursor.getColumnIndex("LABEL")));
            app.setLang(cursor.getString(cursor.getColumnIndex("LANG")));
            app.setVersion(cursor.getString(cursor.getColumnIndex("VERSION")));
            app.setPath(cursor.getString(cursor.getColumnIndex("PATH")));
            app.setDescription(cursor.getString(cursor.getColumnIndex("DESC")));
            app.setIcon(cursor.getString(cursor.getColumnIndex("ICON")));
            app.setCategory(cursor.getString(cursor.getColumnIndex("CATEGORY")));
            app.setStatus(cursor.getInt(cursor.getColumnIndex("STATUS")));
            app.setUpdateTime(cursor.getLong(cursor.getColumnIndex("UPDATE_TIME")));
            // EXTENDS is optional because insert and update write it only when jsonExtends is set,
            // so a null or empty value leaves jsonExtends unset on the App.
            String json = cursor.getString(cursor.getColumnIndex("EXTENDS"));
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonExtends = new JSONObject(json);
                    app.setJsonExtends(jsonExtends);
                } catch (JSONException e) {
                    getLogger().error("findById jsonExtends error", e);
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return app;
    }

    @Override
    public long insert(App vo) {
        ContentValues values = new ContentValues();
        values.put("ID", vo.getId());
        values.put("LABEL", vo.getLabel());
        values.put("LANG", vo.getLang());
        values.put("VERSION", vo.getVersion());
        values.put("PATH", vo.getPath());
        values.put("DESC", vo.getDescription());
        values.put("ICON", vo.getIcon());
        values.put("CATEGORY", vo.getCategory());
        values.put("STATUS", vo.getStatus());
        values.put("UPDATE_TIME", vo.getUpdateTime());
        // With no jsonExtends, EXTENDS is left out of the row and is stored as NULL.
        if (vo.getJsonExtends() != null) {
            values.put("EXTENDS", vo.getJsonExtends().toString());
        }
        // SQLiteDatabase.insert returns the new row ID, or -1 on failure, for example when a row
        // with the same primary key ID already exists.
        return dbHelper.getWritableDatabase().insert("APP", null, values);
    }

    @Override
    public long update(App vo) {
        // ID is not put in values, so the row key never changes; the row is selected by vo's ID in
        // the WHERE clause below.
        ContentValues values = new ContentValues();
        values.put("LABEL", vo.getLabel());
        values.put("LANG", vo.getLang());
        values.put("VERSION", vo.getVersion());
        values.put("PATH", vo.getPath());
        values.put("DESC", vo.getDescription());
        values.put("ICON", vo.getIcon());
        values.put("CATEGORY", vo.getCategory());
        values.put("STATUS", vo.getStatus());
        values.put("UPDATE_TIME", vo.getUpdateTime());
        // With no jsonExtends, the stored EXTENDS value is kept, because update changes only the
        // columns present in values.
        if (vo.getJsonExtends() != null) {
            values.put("EXTENDS", vo.getJsonExtends().toString());
        }

        // Returns the number of rows changed, which is 0 when no row has that ID and otherwise 1,
        // since ID is the primary key.
        return dbHelper.getWritableDatabase().update("APP", values,
                "ID=?", new String[]{vo.getId()});
    }

    @Override
    public long remove(App vo) {
        // Deletes by ID alone and ignores every other field of vo. It returns the number of rows
        // deleted, which is 0 or 1.
        return dbHelper.getWritableDatabase().delete("APP",
                "ID=?", new String[]{vo.getId()});
    }

    @Override
    public List<App> findAll() {
        List<App> mobis = new ArrayList<App>();
        Cursor cursor = null;
        try {
            // With no selection every row is read, in whatever order SQLite returns them.
            cursor = dbHelper.getReadableDatabase().query("APP", null, null,
                    null, null, null, null);
            // The cursor starts before the first row, so an empty table gives an empty list and
            // never null.
            while (cursor.moveToNext()) {
                App app = new App();
                app.setId(cursor.getString(cursor.getColumnIndex("ID")));
                app.setLabel(cursor.getString(cursor.getColumnIndex("LABEL")));
                app.setLang(cursor.getString(cursor.getColumnIndex("LANG")));
                app.setVersion(cursor.getString(cursor.getColumnIndex("VERSION")));
                app.setPath(cursor.getString(cursor.getColumnIndex("PATH")));
                app.setDescription(cursor.getString(cursor.getColumnIndex("DESC")));
                app.setIcon(cursor.getString(cursor.getColumnIndex("ICON")));
                app.setCategory(cursor.getString(cursor.getColumnIndex("CATEGORY")));
                app.setStatus(cursor.getInt(cursor.getColumnIndex("STATUS")));
                app.setUpdateTime(cursor.getLong(cursor.getColumnIndex("UPDATE_TIME")));
                String json = cursor.getString(cursor.getColumnIndex("EXTENDS"));
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject jsonExtends = new JSONObject(json);
                        app.setJsonExtends(jsonExtends);
                    } catch (JSONException e) {
                        getLogger().error("getAllMobiApp jsonExtends error", e);
                    }
                }

                mobis.add(app);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return mobis;
    }

    public Logger getLogger() {
        // Looks up the log4j logger named by TAG on each call.
        return Logger.getLogger(TAG);
    }
}
