package com.pelnenix.bearing.client.util.db;

import android.content.Context;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DbUtility;

import java.io.IOException;

import de.greenrobot.dao.DbUtilsKt;

/**
 * Opens the app database (tumbleweed.sqlite3, copied from the bundled asset on first use), keyed by the
 * keystore-protected app-level password. An older database is brought to the current version by the app schema
 * script.
 */
public class AppDatabaseOpenHelper extends DatabaseHelper {
    private static final String TAG = "AppDatabaseOpenHelper";
    /** current version of the app database */
    public static final int APP_DB_VERSION = 1131;
    /** the app database's schema, every statement of it can be run again */
    public static final String APP_SCHEMA_ASSET = "databases/app_schema.sql";

    public AppDatabaseOpenHelper(Context context) {
        super(context, "tumbleweed.sqlite3", null, APP_DB_VERSION);
    }

    @Override
    public DBContext.DBContextType getDBContextType() {
        return DBContext.DBContextType.APP;
    }

    @Override
    public String getDBName() {
        return "tumbleweed.sqlite3";
    }

    @Override
    String getDatabasePassword() {
        return DbUtility.getStoredAppLevelDatabasePassword();
    }

    @Override
    boolean setDatabasePassword(String key) {
        return DbUtility.storeAppLevelDatabasePassword(key);
    }

    @Override
    public void onUpgrade(SQLiteDatabaseHolder db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        try {
            DbUtilsKt.executeSqlScript(com.pelnenix.bearing.client.ApplicationDelegate.getContext(), db, APP_SCHEMA_ASSET);
        } catch (IOException e) {
            CCLogger.error(TAG, "onUpgrade", "unable to read " + APP_SCHEMA_ASSET, e);
        }
    }
}
