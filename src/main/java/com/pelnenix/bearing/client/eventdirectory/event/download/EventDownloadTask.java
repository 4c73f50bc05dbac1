/*
 * Downloads an event for offline use when run: it checks connectivity, waits for the app's startup
 * work if that is still pending, syncs the event record from the server, then downloads four
 * archives (assets, event themes, icon packs, database), unpacks them, writes the Event record and
 * runs the inherited migration. Progress is tracked through the CreateStage or RemoveStage value
 * in currentStage, which maps a step's own 0–100 percent into its slice of the overall total. The
 * result is broadcast locally, but only while the app is in the foreground. The single cancel flag
 * is shared with every LargeFileDownloader, so cancel() or pause() stops both the running download
 * and the checks between stages. The downloaders and unzip calls report back through the
 * ILongRunningProcessDelegate methods at the end. processDidComplete renames each finished
 * download to the temp path that the unpack steps read, and EventCache holds the event's
 * downloading or paused state throughout.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.accounts.NetworkErrorException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDownloadTask extends EventMigrationTask implements ILongRunningProcessDelegate, Runnable {

    private static final String TAG = "EventDownloadTask";
    /**
     * Passed unchanged to every callback so the receiver can tell a user-started download from an
     * automatic one.
     */
    final boolean isUserInitiated;
    /**
     * May be null; each use is guarded, so broadcasts are then the only way results are reported.
     */
    private final EventDownloadCallback callback;
    private final int taskType = 1;
    /**
     * Set by cancel() and pause() and read between stages. The same instance is handed to each
     * LargeFileDownloader in generateDownloader, so setting it also stops a download that is in
     * progress.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);

    private BroadcastReceiver receiver;
    /**
     * Set only by processDidError during the DownloadDatabase stage. downloadEvent then returns
     * false, and onTaskFailed treats a DownloadException here as a pause rather than an error.
     */
    private Exception exception;
    /**
     * Null until prepareEvent starts; while null, progress callbacks are ignored. The methods that
     * begin each step replace it, so it always names the step currently running.
     */
    private IModuleStage currentStage = null;
    /**
     * Starts at 0, so the first 0% report under Initialize maps to 0 and sends no update
     * broadcast.
     */
    private int previousPercentOfTotal;
    /**
     * Starts as the request's JSON, which may be null, and is replaced by the synced event's JSON.
     * Its "flag", "progress" and "is_downloaded" keys are edited as state changes, and its text is
     * attached to every broadcast.
     */
    private JSONObject eventJSON;
    /**
     * When non-empty, syncEvent fetches this URL instead of building one and pulls event_secret
     * out of its query.
     */
    private String eventSyncUrl;

    /**
     * Stage slices follow one another in order from 0 to 100, so overall progress never goes
     * backwards as the stages advance.
     */
    public enum CreateStage implements IModuleStage {
        Initialize(0, 0),
        DownloadAssets(0, 20),
        DownloadEventThemes(20, 30),
        DownloadIconPacks(30, 40),
        DownloadDatabase(40, 60),
        UnpackAssets(60, 75),
        UnpackEventThemes(75, 80),
        UnpackIconPacks(80, 85),
        UnpackDatabase(85, 95),
        WriteEventRecord(95, 100),
        Finished(100, 100);

        private final int startPercent;
        private final int endPercent;

        CreateStage(int startPercent, int endPercent) {
            this.startPercent = startPercent;
            this.endPercent = endPercent;
        }

        @Override
        public int percentOfTotal(int pctComplete) {
            // Width of the slice as a fraction of 100. For DownloadDatabase(40, 60) the fraction
            // is 0.2, so 50% becomes 40 + round(10) = 50; for UnpackIconPacks(80, 85), 50% becomes
            // 80 + round(2.5) = 83. Initialize and Finished have zero width, so any percent maps
            // to their start.
            float percentConversion = ((float) (endPercent - startPercent) / 100);
            return startPercent + Math.round(pctComplete * percentConversion);
        }
    }

    /**
     * Stages used only by removeDownload; nearly all of the range belongs to deleting files.
     */
    public enum RemoveStage implements IModuleStage {
        Initialize(0, 0),
        RemoveAssets(0, 100),
        Finished(100, 100);

        private final int startPercent;
        private final int endPercent;

        RemoveStage(int startPercent, int endPercent) {
            this.startPercent = startPercent;
            this.endPercent = endPercent;
        }

        @Override
        public int percentOfTotal(int pctComplete) {
            float percentConversion = ((float) (endPercent - startPercent) / 100);
            return startPercent + Math.round(pctComplete * percentConversion);
        }
    }

    public interface IModuleStage {
        int percentOfTotal(int pctComplete);
    }

    /**
     * The event oid goes to the parent, and the rest of the class reads it as eventOid. The sync
     * URL comes from the request's directory info URL.
     */
    public EventDownloadTask(EventDownloadRequest eventRequest, EventDownloadCallback callback) {
        super(eventRequest.getEventOid());

        this.isUserInitiated = eventRequest.isUserInitiated();
        this.callback = callback;
        this.eventJSON = eventRequest.getEventJSON();
        this.eventSyncUrl = eventRequest.getDirectoryInfoUrl();
    }

    @Override
    public void run() {
        // The boolean result is discarded; outcomes reach callers only through the callback and
        // broadcasts.
        prepareEvent();
    }

    /**
     * Returns true only when the files are in place and migrateEvent reports SUCCESS. Every early
     * exit except a cancellation goes through onTaskFailed.
     */
    protected boolean prepareEvent() {
        // Checked before any stage is set, so onTaskFailed takes its offline branch and reports a
        // NetworkErrorException.
        if (!NetworkAvailabilityCheck.isOnline()) {
            onTaskFailed();
            return false;
        }
        currentStage = CreateStage.Initialize;
        if (!executeAppStartupTask()) {
            onTaskFailed();
            return false;
        }

        // Preview only when the request carried JSON whose "published" key is explicitly false; a
        // missing key counts as published.
        boolean isPreview = eventJSON != null && !eventJSON.optBoolean("published", true);
        // One retry is allowed, so a timeout can cause at most two requests.
        Event eventObj = syncEvent(eventOid, isPreview, 1, eventSyncUrl);
        if (eventObj == null) {
            onTaskFailed();
            return false;
        }
        // The synced record is stored before any download, and its JSON replaces the request's, so
        // later steps use server data.
        eventObj.save();
        eventJSON = eventObj.toJSON();
        boolean isSuccess = false;

        // Cancellation here returns before the cache is updated and without any callback or
        // broadcast.
        if (cancel.get()) {
            return false;
        }

        try {
            eventJSON.put("flag", "downloading");
            EventCache.getInstance().addEventToCache(eventJSON, "downloading");
        } catch (JSONException e) {
            CCLogger.error(TAG, "prepareEvent", "Preparing event JSON failed due to JSONException", e);
        }

        processDidBeginTask(EventDownloadTask.this);
        processDidUpdateToPercentComplete(0);

        boolean eventDownloaded = true;
        // An event already marked downloaded skips straight to migration. Otherwise the && chain
        // runs each step only if the ones before succeeded and the task was not cancelled.
        if (!eventJSON.optBoolean("is_downloaded")) {
            eventDownloaded = downloadEvent(eventJSON);
            eventDownloaded = eventDownloaded && !cancel.get();
            eventDownloaded = eventDownloaded && inflateEvent();
            eventDownloaded = eventDownloaded && writeEventInfoToDatabase();
        }

        if (eventDownloaded) {
            // Migration runs for both fresh and already-downloaded events; any status other than
            // SUCCESS leaves isSuccess false.
            if (migrateEvent(eventOid) == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS) {
                currentStage = CreateStage.Finished;
                processDidUpdateToPercentComplete(100);
                isSuccess = true;
            }
        }

        // After a cancel or pause, neither completion nor failure is reported and the temp
        // directory is not cleaned here. cancel() does its own cleanup, and pause() leaves the
        // files in place.
        if (!cancel.get()) {
            cleanupTempDirectory();
            if (isSuccess) {
                onTaskCompleted();
            } else {
                onTaskFailed();
            }
        }

        return isSuccess;
    }

    /**
     * Finishes the download: is_downloaded is set on the JSON that gets broadcast, the "flag" key
     * is dropped, and the cache entry is removed. Progress -1 means the completion broadcast
     * carries no progress extra.
     */
    private void onTaskCompleted() {
        try {
            eventJSON.put("is_downloaded", true);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "processDidComplete: failed to mark event as downloaded.  e=" + e.getMessage());
        }

        eventJSON.remove("flag");
        // Remove the event from the cache to indicate that it is not
        // in the process of downloading
        EventCache.getInstance().removeEventFromCache(eventOid);
        if (callback != null) {
            callback.onDownloadCompleted(1, 0, eventOid, null, isUserInitiated);
        }

        broadcast(DownloadReceiver.getCompleteAction("event"), -1, eventJSON);
    }

    /**
     * Reports a failure. When offline, the cache entry is always cleared and progress 0 is sent
     * with a NetworkErrorException. When online, the last stored progress is used; if none is
     * stored, -1 leaves it out of the broadcast.
     */
    private void onTaskFailed() {
        int progress = 0;

        if (!NetworkAvailabilityCheck.isOnline()) {
            NetworkErrorException networkError = new NetworkErrorException();
            // eventJSON can be null when the sync failed and the request had no JSON; the cache is
            // then left untouched.
            if (null != eventJSON) {
                eventJSON.remove("flag");
                EventCache.getInstance().removeEventFromCache(eventOid);
            }
            if (callback != null) {
                callback.onDownloadFailed(1, 5, eventOid, networkError, isUserInitiated);
            }
            broadcast(DownloadReceiver.getErrorAction("event"), progress, eventJSON, networkError);
            return;
        }

        if (null != eventJSON) {
            eventJSON.remove("flag");
            progress = eventJSON.optInt("progress", -1);
            // paused or errored
            if (exception instanceof DownloadException) {
                try {
                    // scenario of a user pausing the download
                    eventJSON.put("flag", "pausedDownload");
                    eventJSON.put("progress", progress);
                    EventCache.getInstance().addEventToCache(eventJSON, "pausedDownload");

                } catch (JSONException e) {
                    CCLogger.warn(TAG, "onTaskFailed", String.format("Error setting paused flag. EventDownloadTask: = %s, exception = %s.", eventOid, exception));
                }
            } else {
                // scenario of errored download no longer need to track this.
                EventCache.getInstance().removeEventFromCache(eventOid);
            }

            // The callback is called only when eventJSON exists, but the error broadcast below is
            // always sent, possibly with no JSON and a null exception.
            if (callback != null) {
                callback.onDownloadFailed(1, 5, eventOid, exception, isUserInitiated);
            }
        }
        broadcast(DownloadReceiver.getErrorAction("event"), progress, eventJSON, exception);
    }

    /**
     * May be called from another thread while prepareEvent runs. The flag is set first, so
     * downloads stop and prepareEvent skips its own reporting. The stored record then loses its
     * downloaded mark, and the temp files are removed.
     */
    public void cancel() {
        cancel.set(true);
        EventCache.getInstance().removeEventFromCache(eventOid);
        Event event = Event.findFirstByOid(Event.class, eventOid);
        if (null != event && event.isDownloaded()) {
            event.setIsDownloaded(false);
            event.save();
        }
        cleanupTempDirectory();
    }

    /**
     * Only sets the flag and marks the JSON as paused. Files are kept, and the download methods
     * skip an archive whose final temp file already exists.
     */
    public void pause() {
        cancel.set(true);
        if (eventJSON != null) {
            try {
                eventJSON.put("flag", "pausedDownload");
                EventCache.getInstance().addEventToCache(eventJSON, "pausedDownload");
            } catch (JSONException e) {
                // NOOP
            }
        }
    }

    /**
     * Downloads an event. Does not attempt to re-download assets already associated with a previously
     * downloaded/partially downloaded event.
     */
    private boolean downloadEvent(JSONObject eventJSON) {

        // The cancel flag is checked before each of the four downloads, and the stage is set first
        // so progress from that downloader falls into the right slice.
        currentStage = CreateStage.DownloadAssets;
        if (!cancel.get()) {
            downloadEventAssets(eventOid, EventRelatedPathHelper.getAssetDownloadUrl(eventJSON));
        } else {
            return false;
        }

        currentStage = CreateStage.DownloadEventThemes;
        if (!cancel.get()) {
            downloadEventThemes(eventOid, EventRelatedPathHelper.getAllEventThemesDownloadUrl(eventJSON));
        } else {
            return false;
        }

        currentStage = CreateStage.DownloadIconPacks;
        if (!cancel.get()) {
            downloadIconPacks(eventOid, EventRelatedPathHelper.getAllIconPacksDownloadUrl(eventJSON));
        } else {
            return false;
        }

        currentStage = CreateStage.DownloadDatabase;
        if (!cancel.get()) {
            downloadEventDatabase(eventJSON, eventJSON.optString("database_url"));
        } else {
            return false;
        }

        // Only database download errors set exception. Errors in the other three archives do not
        // fail this method, though processDidError still runs removeDownload for them.
        return !(cancel.get() || (exception != null));
    }

    private void downloadEventDatabase(JSONObject eventJSON, String remoteUrl) {
        // Guards on its own is_downloaded, separately from the check in prepareEvent, and takes
        // the oid from the JSON rather than the field.
        if(eventJSON.optBoolean("is_downloaded")){
            return;
        }

        String eventOid = eventJSON.optString("oid");
        String destinationPath = EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid);

        File assetFile = new File(destinationPath);
        // An archive already present at the final temp path is reused. New data goes to the "while
        // downloading" path until processDidComplete renames it.
        if (!assetFile.exists()) {

            destinationPath = EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(eventOid);
            LargeFileDownloader fileDownloader = generateDownloader(remoteUrl, destinationPath);

            if (fileDownloader != null) {
                fileDownloader.setDelegate(this);
                fileDownloader.downloadFile();
            } else {
                CCLogger.error(TAG, "downloadEvent: cannot download event without database remoteUrl.  eventOid=" + eventOid);
            }
        }
    }

    private void downloadEventAssets(String eventOid, String assetUrl) {
        String destinationPath = EventRelatedPathHelper.getAssetArchiveTempPath(eventOid);
        File assetFile = new File(destinationPath);
        // An archive already present at its final temp path is not fetched again, which lets a
        // paused download resume without repeating finished parts.
        if (assetFile.exists()) {
            return;
        }

        // Writes to the in-progress path; moveDownloadFileToCompleted later matches this exact
        // path string to pick the final name.
        destinationPath = EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(eventOid);

        LargeFileDownloader fileDownloader = generateDownloader(assetUrl, destinationPath);

        if (fileDownloader != null) {
            fileDownloader.setDelegate(this);
            fileDownloader.downloadFile();
        } else {
            CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without asset url.  skipping.  eventOid=" + eventOid);
        }
    }

    /**
     * Same flow as downloadEventAssets for the event themes archive; a missing URL skips the
     * download with only a warning.
     */
    private void downloadEventThemes(String eventOid, String themesUrl) {
        String destinationPath = EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid);
        File assetFile = new File(destinationPath);
        if (assetFile.exists()) {
            return;
        }

        destinationPath = EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(eventOid);

        LargeFileDownloader fileDownloader = generateDownloader(themesUrl, destinationPath);

        if (fileDownloader != null) {
            fileDownloader.setDelegate(this);
            fileDownloader.downloadFile();
        } else {
            CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without event themes url.  skipping.  eventOid=" + eventOid);
        }
    }

    /**
     * Same flow as downloadEventAssets for the icon packs archive.
     */
    private void downloadIconPacks(String eventOid, String iconPacksUrl) {
        String destinationPath = EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid);
        File assetFile = new File(destinationPath);
        if (assetFile.exists()) {
            return;
        }

        destinationPath = EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(eventOid);

        LargeFileDownloader fileDownloader = generateDownloader(iconPacksUrl, destinationPath);

        if (fileDownloader != null) {
            fileDownloader.setDelegate(this);
            fileDownloader.downloadFile();
        } else {
            CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without event themes url.  skipping.  eventOid=" + eventOid);
        }
    }

    /**
     * Only the database result decides success; failures to unpack assets, themes or icon packs
     * are just logged. The database is reloaded either way so the event's DB context reads the
     * newly written file.
     */
    protected boolean inflateEvent() {
        unpackAssets();
        unpackEventThemesGraphics();
        unpackIconPacksGraphics();
        boolean eventDatabaseUnpacked = unpackDatabase();
        StorageManager.getInstance().forceReloadDatabase(new DBContext.EventDb(eventOid));
        return eventDatabaseUnpacked;
    }

    /**
     * Copies the latest event information from JSON to an {@link Event} model object and saves this to the database.
     *
     * @return true if the write is successful, otherwise false. Should set isDownloadedFlag as well in here.
     */
    protected boolean writeEventInfoToDatabase() {
        if (null == eventOid) {
            return false;
        }

        if (null == eventJSON) {
            return false;
        }

        // The WriteEventRecord slice runs from 95 to 100, so the two reports below send 95 and
        // then 100.
        currentStage = CreateStage.WriteEventRecord;
        processDidUpdateToPercentComplete(0);

        // Keep the event secret of an existing event record
        Event existingEventObj = SyncObject.<Event>findFirstByOid(Event.class, eventOid);
        String eventSecret = null;
        if (null != existingEventObj) {
            eventSecret = existingEventObj.getEventSecret();
            existingEventObj.delete();
        }

        boolean eventModelSavedToDB = true;
        try {
            Event eventObj = Event.fromJSON(eventJSON);
            eventObj.setIsDownloaded(true);
            eventObj.setEventSecret(eventSecret);
            eventObj.save();
        } catch (Exception e) {
            CCLogger.error(TAG, "writeEventInfoToDatabase:", "failed to save event to database", e);
            eventModelSavedToDB = false;
        }

        processDidUpdateToPercentComplete(100);

        return eventModelSavedToDB;
    }


    /**
     * Unzips into the shared asset folder, then copies theme.json into the event's own folder. The
     * archive is deleted whether or not the unzip worked, so a failed unpack means downloading it
     * again.
     */
    private void unpackAssets() {
        currentStage = CreateStage.UnpackAssets;
        String archivedAssetsPath = EventRelatedPathHelper.getAssetArchiveTempPath(eventOid);
        String localAssetDestinationPath = FileManager.getAssetAbsolutePath();
        String localAssetsPath = null;
        File assetsArchiveFile = new File(archivedAssetsPath);
        if (assetsArchiveFile.exists()) {
            localAssetsPath = FileManager.getInstance().unzipZipArchiveFromPathToPath(archivedAssetsPath, localAssetDestinationPath, true, this);
        }
        if (localAssetsPath == null) {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack assets archive for %s.", eventOid));
        } else {
            if (!moveThemeJsonToEventPath()) {
                CCLogger.warn(TAG, "inflateEvent: failed to move theme data to event file path.");
            }
        }
        File tempInflatedFile = new File(archivedAssetsPath);
        if (tempInflatedFile.exists()) {
            tempInflatedFile.delete();
        }
    }


    /**
     * Copies rather than moves, so the source theme.json stays in the shared folder. Returns true
     * only when at least one byte was copied; an IOException also counts as failure.
     */
    private boolean moveThemeJsonToEventPath()  {
        File sourceFile = new File(FileManager.getAssetAbsolutePath(), "theme.json");
        File destinationFile = new File(FileManager.getEventAssetAbsolutePath(eventOid), "theme.json");
        try {
            long bytesMoved = FileManager.copy(sourceFile, destinationFile);
            if (bytesMoved > 0) {
                return true;
            }
        } catch(IOException e) {
            // treated as a failed copy
        }
        return false;
    }

    /**
     * The destination comes from the event JSON, not from the oid. Missing or failed archives are
     * logged and not treated as errors.
     */
    private void unpackEventThemesGraphics() {
        currentStage = CreateStage.UnpackEventThemes;
        String archivedThemesPath = EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid);
        String localAssetDestinationPath = EventRelatedPathHelper.getAllEventThemesAbsolutePath(eventJSON);
        String localAssetsPath = null;
        File assetsArchiveFile = new File(archivedThemesPath);
        if (assetsArchiveFile.exists()) {
            localAssetsPath = FileManager.getInstance().unzipZipArchiveFromPathToPath(archivedThemesPath, localAssetDestinationPath, true, this);
        }
        if (localAssetsPath == null) {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack event themes archive for %s.", eventOid));
        }
        File tempInflatedFile = new File(archivedThemesPath);
        if (tempInflatedFile.exists()) {
            tempInflatedFile.delete();
        }
    }

    /**
     * Same as unpackEventThemesGraphics for icon packs; the archive is removed afterwards in
     * either case.
     */
    private void unpackIconPacksGraphics() {
        currentStage = CreateStage.UnpackIconPacks;
        String archivedIconPacksPath = EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid);
        String localAssetDestinationPath = EventRelatedPathHelper.getAllIconPacksAbsolutePath(eventJSON);
        String localAssetsPath = null;
        File assetsArchiveFile = new File(archivedIconPacksPath);
        if (assetsArchiveFile.exists()) {
            localAssetsPath = FileManager.getInstance().unzipZipArchiveFromPathToPath(archivedIconPacksPath, localAssetDestinationPath, true, this);
        }
        if (localAssetsPath == null) {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack icon packs archive for %s.", eventOid));
        }
        File tempInflatedFile = new File(archivedIconPacksPath);
        if (tempInflatedFile.exists()) {
            tempInflatedFile.delete();
        }
    }

    /**
     * Unzips the database archive under a fixed target filename in the event's database folder.
     * The archive is deleted on both success and failure, and success means the unzip returned a
     * path.
     */
    private boolean unpackDatabase() {
        currentStage = CreateStage.UnpackDatabase;
        String databaseUnzippedPath = null;
        String databaseArchiveFilePath = EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid);
        String destinationFolderPath = EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid);
        String destinationFilenames = EventRelatedPathHelper.getDatabaseDestinationFilename(eventOid);
        databaseUnzippedPath = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(databaseArchiveFilePath, destinationFolderPath, destinationFilenames, true, this);

        if (null == databaseUnzippedPath) {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack database for %s.", eventOid));
            File tempInflatedFile = new File(databaseArchiveFilePath);
            if (tempInflatedFile.exists()) {
                tempInflatedFile.delete();
            }
            return false;
        }

        File tempInflatedFile = new File(databaseArchiveFilePath);
        if (tempInflatedFile.exists()) {
            tempInflatedFile.delete();
        }
        return true;
    }

    /**
     * Returns true at once when no startup work is needed. Otherwise the receiver is registered
     * before the service is enqueued, so the finish broadcast cannot arrive unseen. It waits up to
     * three minutes, and a timeout or interrupt returns false.
     */
    boolean executeAppStartupTask() {
        boolean success = true;
        if(StartupService.startupTaskNeeded()) {
            CountDownLatch latch = new CountDownLatch(1);
            registerLocalBroadcastReceiver(latch);
            StartupService.enqueueWork(ApplicationDelegate.getContext(), new Intent(ApplicationDelegate.getContext(), StartupService.class));
            try {
                success = latch.await(3, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                success = false;
            } finally {
                // Unregistering in finally removes the receiver on timeout and on interrupt as
                // well.
                unregisterLocalBroadcastReceiver();
            }
        }
        return success;
    }

    /**
     * The latch has a count of one, so the first matching broadcast releases the wait; later ones
     * have no effect.
     */
    private void registerLocalBroadcastReceiver(final CountDownLatch countDownLatch) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                countDownLatch.countDown();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(receiver, filter);
    }

    private void unregisterLocalBroadcastReceiver() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(receiver);
            receiver = null;
        }
    }



    /**
     * Fetches the event JSON and builds an Event from it, returning null on any failure other than
     * a timeout that still has retries left.
     */
    protected Event syncEvent(String eventOid, boolean preview, int retries, String syncUrl) {
        String eventSecret = null;
        String url;

        if (!TextUtils.isEmpty(syncUrl)) {
            // Strip event_secret from the sync url
            Uri uri = Uri.parse(syncUrl);
            // The query is rebuilt without event_secret. For example, "…?a=1&event_secret=s"
            // becomes "…?a=1" with secret "s". Parameter names come from a set and each takes its
            // first value, so repeated keys collapse to one.
            Uri.Builder builder = Uri.parse(syncUrl).buildUpon().clearQuery();
            for (String key : uri.getQueryParameterNames()) {
                String paramValue = uri.getQueryParameter(key);
                if ("event_secret".equals(key)) {
                    eventSecret = paramValue;
                } else {
                    builder.appendQueryParameter(key, paramValue);
                }
            }
            url = builder.toString();
        } else {
            // With no sync URL, the fetch URL is built from the event oid, with a preview
            // parameter added for unpublished events.
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
            builder.appendPath(eventOid);
            if (preview) {
                builder.appendQueryParameter("preview", "preview");
            }
            url = builder.toString();
        }

        // Blocks until the response arrives.
        HttpResult result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse();
        JSONObject json = null;
        Event eventObj = null;
        if (result instanceof JsonHttpResult) {
            JsonHttpResult jsonResult = (JsonHttpResult) result;
            if (jsonResult.json != null) {
                json = jsonResult.json.optJSONObject("event");
            }
        } else if (result instanceof ErrorHttpResult) {
            ErrorHttpResult errorResult = (ErrorHttpResult) result;
            if (errorResult.error != null) {
                // Only a request timeout is retried, by calling this method again with one fewer
                // retry; other errors fall through to the null return.
                if (errorResult.error.getStatusCode() == HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT) {
                    // attempt to retry
                    if (retries > 0) {
                        CCLogger.warn(TAG, "syncEvent", "Sync failed due to TimeoutException, retrying");
                        return syncEvent(eventOid, preview, retries - 1, syncUrl);
                    }
                }
            }
        }

        if (null != json) {
            eventObj = Event.fromJSON(json);
            if (eventObj != null) {
                // A secret taken from the sync URL replaces whatever the server JSON carried;
                // otherwise the parsed value stands.
                if (!TextUtils.isEmpty(eventSecret)) {
                    eventObj.setEventSecret(eventSecret);
                }
                eventObj.setUpdatedBy("S");
                return eventObj;
            }
        }

        CCLogger.error(TAG, "syncEvent", "Sync failed - no event object returned");
        return null;
    }

    /**
     * Returns null when either the URL or the path is empty, and callers treat that as nothing to
     * download. Passing the cancel flag lets the downloader stop when cancel() or pause() runs.
     */
    LargeFileDownloader generateDownloader(String assetUrl, String destPath) {
        LargeFileDownloader fileDownloader = null;
        if (!TextUtils.isEmpty(assetUrl) && !TextUtils.isEmpty(destPath)) {
            fileDownloader = new LargeFileDownloader(assetUrl, destPath, cancel);
        }
        return fileDownloader;
    }

    /**
     * Move downloaded files to the file path they will be expected at during the unzip process
     *
     * @param downloader The fileDownloader that was used to be download an archive.
     */
    private void moveDownloadFileToCompleted(LargeFileDownloader downloader) {
        if (downloader == null) {
            return;
        }

        String sourcePath = downloader.getPathLocal();
        if (sourcePath == null) {
            return;
        }

        // Determine the destination path
        String destinationPath = null;
        if (sourcePath.equals(EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(eventOid))) {
            destinationPath = EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid);
        } else if (sourcePath.equals(EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(eventOid))) {
            destinationPath = EventRelatedPathHelper.getAssetArchiveTempPath(eventOid);
        } else if (sourcePath.equals(EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(eventOid))) {
            destinationPath = EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid);
        } else if (sourcePath.equals(EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(eventOid))) {
            destinationPath = EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid);
        }

        if (destinationPath == null) {
            return;
        }

        File sourceFile = new File(sourcePath);
        File destinationFile = new File(destinationPath);

        if (!sourceFile.exists()) {
            return;
        }

        // Just overwrite what's there if it exists.  Otherwise the rename can fail.
        if (destinationFile.exists()) {
            // The existing target is deleted first, since the rename can fail when the target
            // exists. The renameTo result is not checked.
            destinationFile.delete();
        }

        // Rename the file to be moved to the extracted directory.
        sourceFile.renameTo(destinationFile);
    }

    /**
     * Delete any files associated with the removal of a partially or fully downloaded event.
     */
    private void removeDownload() {
        processDidBeginTask(this);
        currentStage = RemoveStage.Initialize;
        processDidUpdateToPercentComplete(0);

        String eventPath = EventRelatedPathHelper.getEventFolder(eventOid);

        File eventFolder = new File(eventPath);

        currentStage = RemoveStage.RemoveAssets;
        FileManager.getInstance().deleteDirectory(eventFolder);
        // The database folder path is checked for null before the folder is deleted.
        if (EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid) != null) {
            File databaseFolder = new File(EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid));
            FileManager.getInstance().deleteDirectory(databaseFolder);
        }

        cleanupTempDirectory();
        currentStage = RemoveStage.Finished;
        processDidUpdateToPercentComplete(100);
    }

    protected void broadcast(String action, int progress, JSONObject eventJSON) {
        broadcast(action, progress, eventJSON, null);
    }

    protected void broadcast(String action, int progress, JSONObject eventJSON, Exception exception) {
        Intent intent = new Intent(action);
        // -1 means no progress value; the extra is left out and a warning is logged.
        if (progress != -1) {
            intent.putExtra("progress", progress);
        } else {
            CCLogger.warn(TAG, "broadcast", "progress not specified for action=" + action);
        }
        intent.putExtra("EventDownloadService.Extra.EventOid", eventOid);
        if (null != eventJSON) {
            intent.putExtra("downloadJSONObject", eventJSON.toString());
        }

        if (exception != null) {
            intent.putExtra("exception", exception);
        }

        // While the app is in the background the intent is built but never sent, so receivers miss
        // that state change.
        if (ApplicationDelegate.isForegrounded()) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
    }

    private void processDidBeginTask(Object task) {
        // Both callers pass this, so the start broadcast is always sent.
        if (task instanceof EventDownloadTask) {
            broadcast(DownloadReceiver.getStartAction("event"), -1, eventJSON);
        }
    }

    /**
     * {@inheritDoc}
     * Note: Implementation from the {@link ILongRunningProcessDelegate} interface method.
     */
    @Override
    public void processDidError(String error, Exception e) {
        // Only database-stage errors are recorded, so only they make downloadEvent fail and can
        // mark a pause in onTaskFailed.
        if (currentStage != null && currentStage == CreateStage.DownloadDatabase) {
            exception = e;
        }

        // A stop caused by cancel() or pause() only logs. Any other error deletes the event's
        // files and leaves currentStage on RemoveStage.Finished.
        if ("download stopped".equals(error) && cancel.get()) {
            CCLogger.warn(TAG, "processDidError", "task was canceled/paused.");
        } else {
            CCLogger.error(TAG, "processDidError", String.format("Error at stage = %s. %s. Removing event files", currentStage, error));
            removeDownload();
        }
    }

    /**
     * {@inheritDoc}
     * Note: Implementation from the {@link ILongRunningProcessDelegate} interface method.
     */
    @Override
    public void processDidUpdateToPercentComplete(int percent) {
        // Used by the downloaders and unzip calls that get this as their delegate. Broadcasts are
        // sent only when the mapped overall percent changes, so repeated reports inside one slice
        // are suppressed.
        if (currentStage != null) {
            int pctComplete = currentStage.percentOfTotal(percent);
            // only want to update if percentage changes from a format standpoint
            if (pctComplete != previousPercentOfTotal) {
                previousPercentOfTotal = pctComplete;
                // This is sent even if the progress is 0. The logic in the receiver should be clever enough to determine what it's ok to do
                // with this.
                broadcast(DownloadReceiver.getUpdateAction("event"), pctComplete, eventJSON);
            }
        }
    }

    /**
     * {@inheritDoc}
     * Note: Implementation from the {@link ILongRunningProcessDelegate} interface method.
     */
    @Override
    public void processDidComplete(Object result) {
        // Only finished downloads need handling. Results of other types are ignored, since the
        // unpack methods remove their archives themselves.
        if (result instanceof LargeFileDownloader) {
            LargeFileDownloader downloader = (LargeFileDownloader) result;
            moveDownloadFileToCompleted(downloader);
        }
    }
}
