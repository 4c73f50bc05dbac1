/*
 * Opens and maintains the game database file through SQLCipher. The constructor loads the cipher
 * libraries, and the open helper then calls onCreate for a new file or onUpgrade for an older
 * schema version. onUpgrade drops every game table and rebuilds them through onCreate, so stored
 * game rows do not survive an upgrade. Both steps do nothing unless the game feature is enabled.
 * getWritableDatabase encrypts a plain file before opening it with the app-level password and
 * wraps the result in SQLCipherDatabase, the handle the content provider works with.
 */
package com.pelnenix.bearing.game.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.util.db.CipherHelper;
import com.pelnenix.bearing.client.util.db.database.SQLCipherDatabase;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DbUtility;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class GameDatabaseHelper extends SQLiteOpenHelper {

	public static final String TAG = GameDatabaseHelper.class.getSimpleName();
    /**
     * Caches a successful encryption check for this helper instance so later calls skip the
     * DbUtility checks; it is set only on the success path of getWritableDatabase.
     */
    private boolean isEncrypted = false;

	public GameDatabaseHelper(Context context) {
        // Fixed file name and schema version 13; raising the version runs onUpgrade on existing
        // files, which wipes the game tables.
        super(context, "game.db", null, 13);

        // The cipher libraries are loaded here, in the constructor, so this happens before any
        // getWritableDatabase call opens the file.
        new CipherHelper().loadLibs(context);
        // Assigned in the constructor because onCreate reaches gameVersion when the file is first
        // created.
        gameVersion = new GameVersion();
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        /* Only create the game database if the game feature is enabled */
    	if (ApplicationSettings.isFeatureEnabled("game")) {
    		// Each statement goes through SQLiteInstrumentation when the handle is a platform
    		// SQLiteDatabase and runs directly otherwise; the same two-way branch repeats for
    		// every table.
    		if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
    			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE achievements (event_oid varchar(255) NOT NULL,uid varchar(255) NOT NULL,category_uid  varchar(255) NOT NULL,name varchar(255) NOT NULL,completion_title varchar(255) NOT NULL,completion_text text,points INTEGER,position INTEGER)");
    		} else {
    			db.execSQL("CREATE TABLE achievements (event_oid varchar(255) NOT NULL,uid varchar(255) NOT NULL,category_uid  varchar(255) NOT NULL,name varchar(255) NOT NULL,completion_title varchar(255) NOT NULL,completion_text text,points INTEGER,position INTEGER)");
    		}

    		if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
    			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE categories (event_oid varchar(255) NOT NULL,uid varchar(255) NOT NULL,name varchar(255) NOT NULL,position INTEGER)");
    		} else {
    			db.execSQL("CREATE TABLE categories (event_oid varchar(255) NOT NULL,uid varchar(255) NOT NULL,name varchar(255) NOT NULL,position INTEGER)");
    		}
    		
    		if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
    			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE game_info (event_oid varchar(255) NOT NULL,enabled INTEGER,ends_at datetime,end_date datetime,end_time datetime,time_zone varchar(255))");
    		} else {
    			db.execSQL("CREATE TABLE game_info (event_oid varchar(255) NOT NULL,enabled INTEGER,ends_at datetime,end_date datetime,end_time datetime,time_zone varchar(255))");
    		}
    		
    		if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
    			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE rule_actions(event_oid varchar(255) NOT NULL,achievement_uid varchar(255) NOT NULL,trigger_name varchar(255) NOT NULL,times INTEGER)");
    		} else {
    			db.execSQL("CREATE TABLE rule_actions(event_oid varchar(255) NOT NULL,achievement_uid varchar(255) NOT NULL,trigger_name varchar(255) NOT NULL,times INTEGER)");
    		}

    		if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
    			// player and player_progress are the two tables the content provider also exposes
    			// through update URIs; score is 0 when an insert leaves it out.
    			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE player (event_oid varchar(255) NOT NULL,uuid varchar(255),anonymous_access_token varchar(255),rank integer,score integer default 0,player_visible boolean,visible boolean,game_opt_out boolean,is_local boolean)");
    		} else {
    			db.execSQL("CREATE TABLE player (event_oid varchar(255) NOT NULL,uuid varchar(255),anonymous_access_token varchar(255),rank integer,score integer default 0,player_visible boolean,visible boolean,game_opt_out boolean,is_local boolean)");
    		}
    		
    		if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
    			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE player_progress (event_oid varchar(255) NOT NULL,player_uuid varchar(255) NOT NULL,achievement_uid varchar(255) NOT NULL,trigger_name varchar(255) NOT NULL,total INTEGER,completed INTEGER)");
            } else {
                db.execSQL("CREATE TABLE player_progress (event_oid varchar(255) NOT NULL,player_uuid varchar(255) NOT NULL,achievement_uid varchar(255) NOT NULL,trigger_name varchar(255) NOT NULL,total INTEGER,completed INTEGER)");
            }

            if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE player_actions (event_oid varchar(255) NOT NULL,player_uuid varchar(255) NOT NULL,uuid varchar(255) NOT NULL,trigger_name varchar(255) NOT NULL,triggered_at varchar(255) NOT NULL)");
            } else {
                db.execSQL("CREATE TABLE player_actions (event_oid varchar(255) NOT NULL,player_uuid varchar(255) NOT NULL,uuid varchar(255) NOT NULL,trigger_name varchar(255) NOT NULL,triggered_at varchar(255) NOT NULL)");
            }

            if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
    			// Uses IF NOT EXISTS, unlike the game tables, and must exist before insertVersion,
    			// which checks for it and writes nothing if it is missing.
    			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "CREATE TABLE IF NOT EXISTS game_version (game_db_version real)");
    		} else {
    			db.execSQL("CREATE TABLE IF NOT EXISTS game_version (game_db_version real)");
    		}

    		// Runs last, so the version row goes in only after every table has been created.
    		gameVersion.insertVersion(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// With the feature off, an upgrade drops nothing and creates nothing.
    	if (ApplicationSettings.isFeatureEnabled("game")) {
	    	    if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
	    			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS achievements");
	    			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS categories");
	    			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS game_info");
	    			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS rule_actions");
	    			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS player");
                    // user_progress is dropped only when upgrading from version 1; from any later
                    // version it is left as it is.
                    if (oldVersion == 1) {
                        SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS user_progress");
                    }
                    SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS player_progress");
                    SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS player_actions");
                    SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS game_version");
	    		} else {
	    			db.execSQL("DROP TABLE IF EXISTS achievements");
	    			db.execSQL("DROP TABLE IF EXISTS categories");
	    			db.execSQL("DROP TABLE IF EXISTS game_info");
	    			db.execSQL("DROP TABLE IF EXISTS rule_actions");
	    			db.execSQL("DROP TABLE IF EXISTS player");
                    if (oldVersion == 1) {
                        db.execSQL("DROP TABLE IF EXISTS user_progress");
                    }
                    db.execSQL("DROP TABLE IF EXISTS player_progress");
                    db.execSQL("DROP TABLE IF EXISTS player_actions");
                    db.execSQL("DROP TABLE IF EXISTS game_version");
	    		}

                // Recreating after the drops gives the upgraded file the current schema and a new
                // version row, but none of the earlier rows.
                onCreate(db);
    	}
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        // The file check runs only until one call succeeds, after which isEncrypted skips it; an
        // already encrypted file skips encryptDatabase.
        if (!isEncrypted && !DbUtility.isDatabaseEncrypted("game.db")) {
            try {
                DbUtility.encryptDatabase("game.db");
            } catch (DatabaseException e) {
                CCLogger.error(TAG, "getWritableDatabase: ", "encrypt database failed.", e);

                // On failure the file is opened with the passphrase given here instead of the
                // app-level password, and isEncrypted stays false, so the next call tries to
                // encrypt again.
                return new SQLCipherDatabase(getWritableDatabase(""));
            }
        }
        isEncrypted = true;

        // Each call wraps the open handle in a new SQLCipherDatabase, and the provider asks for
        // one on every operation.
        return new SQLCipherDatabase(getWritableDatabase(DbUtility.getAppLevelDatabasePassword()));
    }



    /**
     * Used to query and store the game db version
     */
    GameVersion gameVersion;
    /**
     * Writes the version marker into game_version, working only on the database handle passed in
     * and never opening one itself.
     */
    class GameVersion {
    	
    	/**
    	 * Skips silently when game_version is missing, and an SQLiteException from the insert is
    	 * ignored, so it does not fail onCreate.
    	 */
    	void insertVersion(SQLiteDatabase db){
    		try {
    			if(!hasTable(db)) {
                    return;
                }

    			ContentValues version = getVersion();
    			
    			if ((Object) db instanceof android.database.sqlite.SQLiteDatabase) {
	    			SQLiteInstrumentation.insert((android.database.sqlite.SQLiteDatabase) (Object) db, "game_version", null, version);
	    		} else {
	    			db.insert("game_version", null, version);
	    		}
    		} catch (SQLiteException e) { /* do nothing */ };
    	}
    	

    	ContentValues getVersion(){
	    		ContentValues version = new ContentValues(1);
	    		// The stored marker is 1.0 as a float, separate from the schema version 13 passed
	    		// to the open helper.
	    		version.put("game_db_version", 1.0f);
    			return version;
    	}

    	private boolean hasTable(SQLiteDatabase db) {
    		boolean hasTable = false;
    		Cursor cursor = null;

    		try {
	    		// Looks the table up in sqlite_master with its name bound as a parameter; any
	    		// returned row means it exists.
	    		cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name = ?", new String []{ "game_version" });
	    		if(null != cursor && cursor.getCount() > 0) {
	    			hasTable = true;
	    		}
    		} catch (SQLiteException e) {
    			// A failed lookup counts as a missing table, so insertVersion skips the insert,
    			// and the finally block still closes the cursor.
    			return false;
    		} finally {
    			if(null != cursor) {
    				cursor.close();
    			}
    		}
    		
    		return hasTable;
    	}
    }
}
