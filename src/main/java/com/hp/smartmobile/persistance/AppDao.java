/*
 * Binds the generic DAO contract to App records, leaving every storage method abstract.
 */
package com.hp.smartmobile.persistance;

import com.hp.smartmobile.domain.App;

public abstract class AppDao extends BaseDao<App> {

    public AppDao(SMSQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

}
