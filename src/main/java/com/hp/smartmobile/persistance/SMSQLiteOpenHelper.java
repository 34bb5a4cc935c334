/*
 * Creates and versions the database that holds the APP table, using the raw Android Context taken
 * from an IContextable. The schema built in onCreate has the columns that SMAppDao reads and
 * writes, with ID as the text primary key.
 */
package com.hp.smartmobile.persistance;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.hp.smartmobile.IContextable;

public class SMSQLiteOpenHelper extends SQLiteOpenHelper {

    public SMSQLiteOpenHelper(IContextable context, String dbName, int dbVersion) {
        // The raw context is cast to Context, so an IContextable whose raw context is not an
        // Android Context throws ClassCastException here.
        super((Context) context.getRawContext(), dbName, null, dbVersion);

    }

    public void onCreate(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append("APP").append(" (")
                .append("ID").append(" TEXT PRIMARY KEY,")
                .append("LABEL").append(" TEXT,")
                .append("LANG").append(" TEXT,")
                .append("VERSION").append(" TEXT,")
                .append("PATH").append(" TEXT,")
                .append("DESC").append(" TEXT,")
                .append("ICON").append(" TEXT,")
                .append("CATEGORY").append(" TEXT,")
                .append("STATUS").append(" INTEGER,")
                .append("UPDATE_TIME").append(" INTEGER,")
                .append("EXTENDS").append(" TEXT);");
        db.execSQL(builder.toString());
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the APP table and rebuilds it empty, so all stored rows are
        // lost on upgrade.
        db.execSQL("DROP TABLE " + "APP");
        onCreate(db);
    }

}
