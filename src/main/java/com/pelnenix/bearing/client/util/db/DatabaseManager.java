package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

import java.io.File;

/**
 * Puts the bundled app database in place: on an upgrade the user's data of the old app database is kept aside,
 * the bundled database replaces it (brought to the current version when opened) and the data is put back.
 */
public class DatabaseManager {
    private static final String TAG = "DatabaseManager";

    public void inflateAndMigrateBundledAppDb(ILongRunningProcessDelegate delegate) {
        try {
            DataMigrationManager dataMigrationManager = DataMigrationManager.getInstance();
            StorageManager storageManager = StorageManager.getInstance();
            File appDb = new File(DatabaseHelper.getAppDbFullPath());
            boolean hasUserData = false;

            if (appDb.exists()) {
                hasUserData = dataMigrationManager.saveUserData(DBContextType.APP);
                storageManager.closeAppDatabase();
                if (!appDb.delete()) {
                    CCLogger.error(TAG, "inflateAndMigrateBundledAppDb", "unable to delete the old app database");
                }
            }
            report(delegate, 10);

            // opening copies the bundled database and brings it to the current version
            storageManager.forceReloadAppDatabase();
            storageManager.getDatabaseQueryHelper().isTableExists("app_settings", DBContextType.APP);
            report(delegate, 50);

            if (hasUserData) {
                dataMigrationManager.restoreUserData(delegate);
            }
            report(delegate, 100);
            if (delegate != null) {
                delegate.processDidComplete(null);
            }
        } catch (RuntimeException e) {
            CCLogger.error(TAG, "inflateAndMigrateBundledAppDb", "app database could not be put in place", e);
            if (delegate != null) {
                delegate.processDidError(e.getMessage(), e);
            }
        }
    }

    private static void report(ILongRunningProcessDelegate delegate, int percent) {
        if (delegate != null) {
            delegate.processDidUpdateToPercentComplete(percent);
        }
    }
}
