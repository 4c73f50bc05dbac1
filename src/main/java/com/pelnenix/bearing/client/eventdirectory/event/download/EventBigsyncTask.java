/*
 * Replaces an event's local database with a fresh copy from the server and migrates it, on
 * whatever thread runs it. bigSyncEvent downloads a zip into the app cache directory and unzips it
 * under the event's database name. copyDatabaseForBigSync then moves the file into place, saving
 * and restoring user data around the swap. Progress goes to the callback with task type 2 and
 * statuses 2, 3 and 4 after each step. Success reports status 0 with "activities" as the updated
 * data, and a failed step reports status 5 and cleans the cache directory.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.StringUtility;

import java.io.File;
import java.util.ArrayList;

public class EventBigsyncTask extends EventMigrationTask implements Runnable {
    final EventDownloadCallback callback;
    final String databaseUrl;
    final boolean isUserInitiated;
    final int taskType = 2;

    public EventBigsyncTask(String eventOid, String databaseUrl, EventDownloadCallback eventDownloadCallback, boolean isUserInitiated) {
        super(eventOid);
        this.databaseUrl = databaseUrl;
        this.callback = eventDownloadCallback;
        this.isUserInitiated = isUserInitiated;
    }

    public void run() {
        bigSyncEvent();
    }

    private void bigSyncEvent() {
        // The event must already exist locally; with no row, nothing is downloaded.
        Event event = SyncObject.findFirstByOid(Event.class, this.eventOid);
        if (event == null) {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }
        if (this.callback != null) {
            this.callback.onDownloadProgressUpdate(2, 2, this.eventOid);
        }
        // Example: for oid abc the archive goes to <cacheDir>/db-abc.zip.
        File zipFile = new File(ApplicationDelegate.getContext().getCacheDir(), "db-" + this.eventOid + ".zip");
        // A null or empty result from downloadFile counts as a failed download.
        if (TextUtils.isEmpty(new LargeFileDownloader(this.databaseUrl, zipFile.getAbsolutePath()).downloadFile())) {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }
        if (this.callback != null) {
            this.callback.onDownloadProgressUpdate(2, 3, this.eventOid);
        }
        // The returned name is resolved against the cache directory again in
        // copyDatabaseForBigSync.
        String unzippedFileName = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(zipFile.getAbsolutePath(), ApplicationDelegate.getContext().getCacheDir().getAbsolutePath(), StorageManager.getEventDBName(this.eventOid));
        if (TextUtils.isEmpty(unzippedFileName)) {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }
        if (this.callback != null) {
            this.callback.onDownloadProgressUpdate(2, 4, this.eventOid);
        }
        if (!copyDatabaseForBigSync(unzippedFileName)) {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }
        cleanupTempFolder();
        ArrayList<String> updatedData = new ArrayList<>();
        updatedData.add("activities");
        if (this.callback != null) {
            this.callback.onDownloadCompleted(2, 0, this.eventOid, updatedData, this.isUserInitiated);
        }
    }

    /**
     * User data is saved from the event database before the new file replaces it and restored
     * after migration, so the order must stay: save, move, reload, migrate, restore. The reload
     * makes later access use the moved file. Migration, restore and the
     * "com.pelnenix.didMigrateDb" broadcast with the oid run even when the move fails. True is
     * returned only when the move succeeded and migrateEvent reported SUCCESS.
     */
    protected boolean copyDatabaseForBigSync(String fileName) {
        // A null name returns false before any user data is touched.
        if (fileName == null) {
            return false;
        }
        DataMigrationManager.getInstance().saveUserData(DBContext.DBContextType.EVENT);
        boolean moveFileSafely = FileManager.getInstance().moveFileSafely(StringUtility.stringByAddingPathComponent(ApplicationDelegate.getContext().getCacheDir().getAbsolutePath(), fileName), DatabaseHelper.getEventDBFullPathForOid(this.eventOid));
        StorageManager.getInstance().forceReloadDatabase(new com.pelnenix.bearing.client.util.db.DBContext.EventDb(this.eventOid));
        boolean migrated = true;
        if (!(migrateEvent(this.eventOid) == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS && moveFileSafely)) {
            migrated = false;
        }
        DataMigrationManager.getInstance().restoreUserData();
        Intent intent = new Intent("com.pelnenix.didMigrateDb");
        intent.putExtra("oid", this.eventOid);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        return migrated;
    }

    /**
     * Every failure path in this class passes null, so callbacks receive no exception from here.
     */
    private void sendDownloadFailedMessageAndCleanupTempFolder(Exception exception) {
        if (this.callback != null) {
            this.callback.onDownloadFailed(2, 5, this.eventOid, exception, this.isUserInitiated);
        }
        cleanupTempFolder();
    }

    /**
     * Deletes files directly inside the cache directory whose absolute path contains the oid from
     * Event.getSelectedEventOid(); with no selected event, nothing is deleted.
     */
    protected void cleanupTempFolder() {
        File cacheDir = ApplicationDelegate.getContext().getCacheDir();
        if (cacheDir != null && cacheDir.exists()) {
            String selectedEventOid = Event.getSelectedEventOid();
            if (selectedEventOid != null) {
                for (File file : cacheDir.listFiles()) {
                    if (file.getAbsolutePath().contains(selectedEventOid)) {
                        file.delete();
                    }
                }
            }
        }
    }
}
