/*
 * Runs on a background thread to put an event's image map tiles on disk. It queues either the map
 * set in singleMap or every image map from MapInflateManager whose tiles are not yet local. For
 * each queued map it deletes older tile folders, downloads the tile archive unless the archive is
 * already there, unzips it, and broadcasts a ready or failed intent carrying the map oid. The
 * manager builds the thread, may set singleMap before start(), and reads the queue through
 * getMapsToDownload. At the end, a message with obj 1 (finished) or 2 (cancelled) is sent to the
 * manager's handler, which then clears its task.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.helper.MapDownloadNotificationDelegate;
import com.pelnenix.bearing.client.eventguide.helper.NotificationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class MapThread extends Thread{
    private static final String TAG = MapThread.class.getSimpleName();

    /**
     * Set from the caller's thread by cancel or shutdown and polled by run between steps;
     * AtomicBoolean makes the write visible across threads.
     */
    final AtomicBoolean isCancelled = new AtomicBoolean();
    /**
     * The manager reads this list from another thread in isUpdating while run refills it;
     * copy-on-write lets both proceed without locking, and the loop in run walks a snapshot.
     */
    private final List<Map> mapsToDownload = new CopyOnWriteArrayList<>();
    private NotificationHelper notificationHelper;
    private final Handler handler;
    private LargeFileDownloader lfd;
    private String eventOid;
    /**
     * Must be set before start(); when null, run builds the queue from all image maps of the
     * event.
     */
    Map singleMap;
    private MapInflateManager mapInflateManager;


    public MapThread(MapInflateManager managerInstance,Context context,Handler handler) {
        this.mapInflateManager = managerInstance;
        this.notificationHelper = new NotificationHelper(context);
        this.handler = handler;
        // eventOid stays null when there is no active event, and every path helper below receives
        // that null.
        final Event event = ActiveEventHelper.getActiveEvent(context);
        if (event != null) {
            eventOid = event.getOid();
        }
    }

    protected ILongRunningProcessDelegate getMapNotificationDelegate(Map singleMap, MapDownloadNotificationDelegate.DownloadInflate downloadInflate) {
        // Each call builds a new delegate, so the download and inflate phases of a map report
        // through separate instances, each tagged with its phase.
        return new MapDownloadNotificationDelegate(singleMap, 1, 4, downloadInflate, notificationHelper);
    }

    /**
     * Clean out old map tile folders.
     * Before doing anything, confirm that there are multiple tile folders for the map
     * @param map Map whose tile folders should be cleaned up
     * @return boolean, whether any old folder was deleted
     */
    protected boolean cleanOldMaps(Map map) {
        if(map == null || map.getFullTileBaseDir(eventOid) == null) {
            return false;
        }
        File mapFolder = new File(map.getParentDirForMap(eventOid));
        boolean cleanupOccurred = false;
        // The folder is scanned only when mapsNeedCleanup returned true, which needs a non-null
        // listing. Example: with the map's tile folder "2000" and children "1000" and "3000",
        // "1000" is not newer and is deleted, while "3000" is kept.
        if(mapInflateManager.mapsNeedCleanup(map, mapFolder)) {
            for (String childName : mapFolder.list()) {
                File fsObject = new File(mapFolder.getAbsolutePath(), childName);
                // Plain files in the parent folder are never deleted; only directories are
                // compared by name.
                if (fsObject.isDirectory()) {
                    if(!mapInflateManager.folderIsNewer(fsObject.getName(), map)) {
                        FileManager.getInstance().deleteDirectory(fsObject);
                        cleanupOccurred = true;
                    }
                }
            }
        }
        return cleanupOccurred;
    }

    /**
     * Download map
     * @param map Map to download
     * @return null if download failed, else the local location of tile package
     */
    protected String downloadMap(Map map) {
        if(map == null) {
            return null;
        }
        // The downloader is kept in a field so onCancelled can stop a transfer still in progress.
        // It writes to the temp location, and run later copies the file to the archive location.
        lfd = getLargeFileDownloader(map.getTilePackageUrl(), MapPathUtil.fullTempDownloadLocation(map, eventOid));
        lfd.setDelegate(getMapNotificationDelegate(map, MapDownloadNotificationDelegate.DownloadInflate.DOWNLOAD));

        return lfd.downloadFile();
    }

    /**
     *  Maps queued for download and inflation by this thread.
     * */
    public List<Map> getMapsToDownload(){
        return mapsToDownload;
    }

    /**
     * Creates the downloader for the given url and target location
     * */
    LargeFileDownloader getLargeFileDownloader(String url,String downloadLocation){
        return new LargeFileDownloader(url,downloadLocation);
    }

    /**
     * Unpack downloaded map
     * @param map Map to unpack
     * @return boolean indicating whether map was unpacked or not
     */
    protected boolean unpackMap(Map map) {
        if(map == null) {
            return false;
        }

        boolean unpacked = false;
        String tileFileLocation = MapPathUtil.fullArchiveDownloadLocation(map, eventOid);
        String destination = map.getFullTileBaseDir(eventOid);
        // A non-null result is taken as a successful unzip.
        String result = FileManager.getInstance().unzipZipArchiveFromPathToPath(tileFileLocation, destination, true, getMapNotificationDelegate(map, MapDownloadNotificationDelegate.DownloadInflate.INFLATE));
        if(result != null) {
            unpacked = true;
        } else {
            CCLogger.error(TAG, String.format("unpackMap: failed to unpack map %s", map.getName()));
        }

        // The archive is deleted even when unzipping failed, so the next run finds no archive and
        // downloads it again.
        File tileFileAsFile = new File(tileFileLocation);
        if (tileFileAsFile.exists()) {
            tileFileAsFile.delete();
        }
        return unpacked;
    }

    @Override
    public void run() {
        super.run();
        setName(getClass().getSimpleName());
        setPriority(Thread.MIN_PRIORITY);
        if(singleMap == null){
            List<Map> mapsToUpdate = mapInflateManager.getAllImageMaps(eventOid);
            // A null list ends the task as finished (code 1), not cancelled.
            if (mapsToUpdate == null) {
                notifyFinished();
                return; // nothing to do
            }
            mapsToDownload.clear();
            for(Map map : mapsToUpdate) {
                if(!ImageMapHelper.tilesExistLocallyForMap(map, eventOid)) {
                    mapsToDownload.add(map);
                }
            }
        } else {
            mapsToDownload.clear();
            mapsToDownload.add(singleMap);
        }

        // An empty queue or an early cancel still calls notifyFinished, so the manager's task
        // field is always cleared.
        if(mapsToDownload.isEmpty() || isCancelled.get()) {
            notifyFinished();
            return;
        }

        for(Map map : mapsToDownload) {
            // Check before we iterate
            if(map == null) {
                continue;
            }

            // Checked before each map, so a cancel takes effect before any file work on the next
            // map.
            if(isCancelled.get()) {
                notifyFinished();
                return;
            }

            // Clean old/expired maps
            cleanOldMaps(map);
            // location defaults to the archive path, so an archive left from an earlier run is
            // unpacked without a new download.
            String location = MapPathUtil.fullArchiveDownloadLocation(map, eventOid);
            // Download if need be
            if(!FilesystemUtil.fileExists(MapPathUtil.fullArchiveDownloadLocation(map,eventOid))) {
                location = downloadMap(map);
                if(location != null) {
                    File toCopy = new File(location);
                    File copied = new File(MapPathUtil.fullArchiveDownloadLocation(map, eventOid));
                    long copySize = 0;
                    try {
                        // The temp file is deleted only when the copy wrote bytes. If the copy
                        // throws, location stays non-null, unpackMap then reads an archive path
                        // that may not exist, and a failed broadcast follows.
                        copySize = FileManager.copy(toCopy, copied);
                        if(copySize > 0) {
                            toCopy.delete();
                        }
                    } catch (IOException e) {
                        CCLogger.warn(TAG ,"unpackMap:doInBackground", "Map not copied to download location - "+e.getMessage());
                    }
                }

                // Checked again after the download, which may be long, so a cancelled task does
                // not go on to unzip.
                if(isCancelled.get()) {
                    notifyFinished();
                    return;
                }
            }

            Intent resultIntent;
            // Short-circuit: unpacking is tried only when a download location exists.
            if(location != null && unpackMap(map)) {
                resultIntent = new Intent("com.pelnenix.MAP_READY");
            } else {
                // Report failure
                resultIntent = new Intent("com.pelnenix.MAP_FAILED");
            }

            resultIntent.putExtra("oid", map.getOid());
            // Each map gets its own intent, sent only inside this app through
            // LocalBroadcastManager.
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(resultIntent);
        }

        // When finished, cancel any pending or existing notifications for this event
        NotificationHelper.dismissMapNotification();
        notifyFinished();
    }

    protected void notifyFinished() {
        Message m = Message.obtain();
        // 1 = task finished, 2 = task cancelled
        if(!isCancelled.get()) {
            m.obj = 1;
        } else {
            m.obj = 2;
            onCancelled();
        }
        // Delivered on the looper of the thread that created the manager's handler, where task is
        // set to null.
        handler.sendMessage(m);
    }

    protected void onCancelled() {
        CCLogger.warn(TAG, "onCancelled: Map task will be canceled!");

        // Cancel any pending or existing notifications
        NotificationHelper.dismissMapNotification();
        if(lfd != null){
            lfd.stop();
        }
    }

    /**
     * Marks the task as cancelled and interrupts the thread after a timeout
     * */
    public void shutdown(){
        // The flag comes first, so run stops at its next check; the interrupt is posted through
        // the handler to fire only after 60 seconds.
        isCancelled.set(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                interrupt();
            }
        }, TimeUnit.SECONDS.toMillis(60));
    }

    public void cancel(){
        // A thread that was never started, or has already ended, is left untouched.
        if(!isAlive()){
            return;
        }
        onCancelled();
        shutdown();
    }
}
