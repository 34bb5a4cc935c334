/*
 * Defines the CRUD contract that concrete DAOs implement over a shared SQLiteOpenHelper, which
 * subclasses reach through the protected dbHelper field.
 */
package com.hp.smartmobile.persistance;

import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public abstract class BaseDao<T> {
    protected SQLiteOpenHelper dbHelper;

    public BaseDao(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public abstract T findById(Object id);

    public abstract long insert(T vo);

    public abstract long update(T vo);

    public abstract long remove(T vo);

    public abstract List<T> findAll();
}
