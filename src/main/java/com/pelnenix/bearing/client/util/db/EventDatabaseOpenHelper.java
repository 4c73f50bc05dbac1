/*
 * Opens one event's encrypted database and upgrades older copies of it in place. The database name
 * and path come from the event oid. The password is kept in preferences, encrypted with a keystore
 * key whose alias contains that oid. onUpgrade adds a column only when it is missing: it selects
 * the column and adds it only if SQLite raises an error, so a second run changes nothing further.
 * Each statement goes through SQLiteInstrumentation when the holder is a platform SQLiteDatabase
 * and through the holder itself otherwise.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.KeyStoreHelper;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

@Deprecated
public class EventDatabaseOpenHelper extends DatabaseHelper {

    /**
     * Names the event whose database, path and password key this helper uses.
     */
    private String eventOid;

    public EventDatabaseOpenHelper(@NonNull Context context, @NonNull String eventOidParam) {
        // Schema version 1 is passed to the parent, and the database name depends only on the oid.
        super(context, StorageManager.getEventDBName(eventOidParam), null, 1);
        eventOid = eventOidParam;
        init(context);
    }

    @Override
    protected void init(Context context) {
        // Initialisation waits until the oid is set; the constructor assigns it first and then
        // calls init itself.
        if (eventOid == null) return;
        super.init(context);
    }

    @Override
    public com.pelnenix.bearing.client.annotation.DBContext.DBContextType getDBContextType() {
        return com.pelnenix.bearing.client.annotation.DBContext.DBContextType.EVENT;
    }

    @Override
    public String getDBName() {
        return StorageManager.getEventDBName(eventOid);
    }

    @Override
    protected String getFullDBPath(){
        return getEventDBFullPathForOid(eventOid);
    }

    @Override
    protected String getEventOid() {
        return eventOid;
    }

    @Override
    protected String getDatabasePassword() {
        // Returns null when no encrypted password is stored or its keystore key is missing;
        // otherwise it returns the stored value decrypted with the per-event key.
        String decryptedData = null;
        String encryptedData = PreferencesHelper.getDbEncryptedPassword(eventOid);
        if (!TextUtils.isEmpty(encryptedData)) {

            // Uses the same alias format as setDatabasePassword, so a password stored there can be
            // read back here.
            String alias = String.format("db-encrypted-password-%s", eventOid);
            KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
            if (keyStoreHelper.isKeyExisting(alias)) {

                decryptedData = keyStoreHelper.decryptData(alias, encryptedData);
            }
        }
        return decryptedData;
    }

    @Override
    protected boolean setDatabasePassword(@NonNull String password) {
        // An empty password is never stored and gives false.
        if (!TextUtils.isEmpty(password)) {
            String alias = String.format("db-encrypted-password-%s", eventOid);
            KeyStoreHelper keyStoreHelper = new KeyStoreHelper();
            // Nothing is written unless the key is created and encryption gives a non-empty
            // result; the value stored comes from a second encryptData call.
            if (keyStoreHelper.createKey(alias) && !TextUtils.isEmpty(keyStoreHelper.encryptData(alias, password))) {
                PreferencesHelper.setDbEncryptedPassword(eventOid, keyStoreHelper.encryptData(alias, password));
                return true;
            }
        }
        return false;
    }

    @Override
    public void onUpgrade(SQLiteDatabaseHolder db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        // Cases fall through: oldVersion 0 or 1 runs the attendee visibility step and then the
        // sort_index step, 2 runs only the sort_index step, and 3 runs neither. All of them then
        // reach the organization check below.
        switch (oldVersion) {
            case 0:
            case 1:
                try {
                    if (!((Object) db instanceof SQLiteDatabase)) {
                        // The select only probes for the column: a missing column makes SQLite
                        // raise SQLiteException, and the catch then adds the column.
                        db.rawQuery("SELECT visible_on_attendee_list FROM Attendees", null);
                    } else {
                        SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)db, "SELECT visible_on_attendee_list FROM Attendees", null);
                    }
                } catch (SQLiteException sqex) {
                    if (!((Object) db instanceof SQLiteDatabase)) {
                        // Existing rows get the default 't' for the new column.
                        db.execSQL("ALTER TABLE Attendees ADD COLUMN 'visible_on_attendee_list' boolean DEFAULT ('t')");
                    } else {
                        SQLiteInstrumentation.execSQL((SQLiteDatabase)(Object)db, "ALTER TABLE Attendees ADD COLUMN 'visible_on_attendee_list' boolean DEFAULT ('t')");
                    }

                    // After the column is added, all attendee rows and the setting row named
                    // attendeesLastSyncDate are deleted; SQLite table names ignore case, so
                    // attendees is the Attendees table.
                    String sqlString = String.format("DELETE FROM %s", "attendees");
                    if (!((Object) db instanceof SQLiteDatabase)) {
                        db.execSQL(sqlString);
                    } else {
                        SQLiteInstrumentation.execSQL((SQLiteDatabase)(Object)db, sqlString);
                    }

                    sqlString = String.format("DELETE FROM %s where %s = '%s'",
                            "event_settings",
                            "attribute_name",
                            "attendeesLastSyncDate");
                    if (!((Object) db instanceof SQLiteDatabase)) {
                        db.execSQL(sqlString);
                    } else {
                        SQLiteInstrumentation.execSQL((SQLiteDatabase)(Object)db, sqlString);
                    }
                }

            case 2:
                try {
                    if (!((Object) db instanceof SQLiteDatabase)) {
                        db.rawQuery("SELECT sort_index FROM Attendees", null);
                    } else {
                        SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)db, "SELECT sort_index FROM Attendees", null);
                    }
                } catch (SQLiteException sqex) {
                    if (!((Object) db instanceof SQLiteDatabase)) {
                        db.execSQL("ALTER TABLE Attendees ADD COLUMN 'sort_index' varchar(255)");
                    } else {
                        SQLiteInstrumentation.execSQL((SQLiteDatabase)(Object)db, "ALTER TABLE Attendees ADD COLUMN 'sort_index' varchar(255)");
                    }
                }
                break;

            case 3:
                break;

            default:
                // Any oldVersion outside 0 to 3 returns here without the organization check.
                return;
        }

        // This is for mobile update from older version
        // new property for organization is added
        try {
            // Runs for oldVersion 0 to 3 and adds lead_retrieval_survey_oid to organizations when
            // this probe fails.
            if (!((Object) db instanceof SQLiteDatabase)) {
                db.rawQuery("SELECT lead_retrieval_survey_oid FROM organizations", null);
            } else {
                SQLiteInstrumentation.rawQuery((SQLiteDatabase)(Object)db, "SELECT lead_retrieval_survey_oid FROM organizations", null);
            }
        } catch (SQLiteException sqex) {
            if (!((Object) db instanceof SQLiteDatabase)) {
                db.execSQL("ALTER TABLE organizations ADD COLUMN 'lead_retrieval_survey_oid' varchar(255)");
            } else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase)(Object)db, "ALTER TABLE organizations ADD COLUMN 'lead_retrieval_survey_oid' varchar(255)");
            }
        }
    }
}
