/*
 * Defines the SQLite table that stores beacon region history and a local broadcast channel that
 * announces when that history changes. The database helper calls onCreate to build the table and
 * onUpgrade to throw away every row by dropping and recreating it. Listeners subscribe through
 * registerOnChangedReceiver and are woken by notifyChanged; both use the same static action
 * string, so the sender's intent always matches the receivers' filter.
 */
package com.pelnenix.bearing.beacons;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * Tracks when a beacon region was entered and exited and whether the user has been notified about it.
 */
public class BeaconHistoryTable {
	private static String CHANGED = "BeaconHistoryChanged";

    /**
     * A single Intent and IntentFilter are shared by every caller, so neither is rebuilt for each
     * broadcast or registration.
     */
    private static Intent changedIntent = new Intent(CHANGED);
    private static IntentFilter changedFilter = new IntentFilter(CHANGED);

    public static void registerOnChangedReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, changedFilter);
    }

    public static void notifyChanged(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(changedIntent);
    }
	public static void onCreate(SQLiteDatabase db) {
		// The unique constraint on region allows at most one history row per region, and the
		// entered, exited and notified times are kept as long columns.
		SQLiteInstrumentation.execSQL(db, "create table history(" + 
				"_id integer primary key autoincrement, " + 
				"region string unique, " + 
				"entered long, " + 
				"exited long, " + 
                "notified long, " +
				"event_oid varchar(255));");
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(BeaconHistoryTable.class.getSimpleName(),
                "erasing history table during upgrade from version " + oldVersion + " to " + newVersion);
		// No rows are migrated, so any upgrade between versions erases all stored history.
		SQLiteInstrumentation.execSQL(db, "DROP TABLE IF EXISTS history");
		onCreate(db);
	}
}
