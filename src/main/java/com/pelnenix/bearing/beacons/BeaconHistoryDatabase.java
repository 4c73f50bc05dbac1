package com.pelnenix.bearing.beacons;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The device's beacon database: the history table ({@link BeaconHistoryTable}) of the regions the user entered and
 * left. Changes are told through {@link BeaconHistoryTable#notifyChanged}.
 */
public class BeaconHistoryDatabase extends SQLiteOpenHelper {
    private static final int VERSION = 1;
    private static BeaconHistoryDatabase instance;

    private final Context context;

    private BeaconHistoryDatabase(Context context) {
        super(context, "beacons.db", null, VERSION);
        this.context = context;
    }

    public static synchronized BeaconHistoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new BeaconHistoryDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        BeaconHistoryTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BeaconHistoryTable.onUpgrade(db, oldVersion, newVersion);
    }

    /** The history of the event's regions, last entered first (columns _id, region, entered, exited, notified). */
    public Cursor history(String eventOid) {
        return getReadableDatabase().query("history", null, "event_oid = ?", new String[]{eventOid}, null, null, "entered DESC");
    }

    /** Records that the user entered the region now (a region entered again keeps when the user was notified). */
    public void entered(String region, String eventOid) {
        ContentValues values = new ContentValues();
        values.put("event_oid", eventOid);
        values.put("entered", System.currentTimeMillis());
        values.putNull("exited");
        if (getWritableDatabase().update("history", values, "region = ?", new String[]{region}) == 0) {
            values.put("region", region);
            getWritableDatabase().insert("history", null, values);
        }
        BeaconHistoryTable.notifyChanged(context);
    }

    /** Records that the user was notified about the region now; false if they already were. */
    public boolean notified(String region) {
        ContentValues values = new ContentValues();
        values.put("notified", System.currentTimeMillis());
        if (getWritableDatabase().update("history", values, "region = ? AND notified IS NULL", new String[]{region}) == 0) {
            return false;
        }
        BeaconHistoryTable.notifyChanged(context);
        return true;
    }

    /** Records that the user left the region now. */
    public void exited(String region) {
        ContentValues values = new ContentValues();
        values.put("exited", System.currentTimeMillis());
        if (getWritableDatabase().update("history", values, "region = ? AND exited IS NULL", new String[]{region}) > 0) {
            BeaconHistoryTable.notifyChanged(context);
        }
    }
}
