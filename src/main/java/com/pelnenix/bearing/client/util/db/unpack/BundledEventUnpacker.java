/*
 * Finds the events packaged in the app's assets and unpacks them one at a time. The constructor
 * keeps each oid that has an events folder entry and a databases/<oid>.zip. Each next call takes
 * the first remaining oid, unzips its database and assets, and marks its event record as
 * downloaded. Callers use isEmpty or getCount to decide how many next calls to make.
 */
package com.pelnenix.bearing.client.util.db.unpack;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRelatedPathHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unpacks the events packaged with the app (assets: databases/&lt;oid&gt;.zip and
 * events/&lt;oid&gt;/&lt;oid&gt;-assets-&lt;bucket&gt;.zip), one per {@link #next}: the database into the event's
 * database folder, the assets (theme.json at their root) into the asset folder, and the event's record of the
 * app database marked as downloaded.
 */
public class BundledEventUnpacker {
    private static final String TAG = "BundledEventUnpacker";

    private final List<String> eventOids = new ArrayList<>();

    public BundledEventUnpacker() {
        try {
            List<String> databases = Arrays.asList(ApplicationDelegate.getContext().getAssets().list("databases"));
            String[] events = ApplicationDelegate.getContext().getAssets().list("events");
            for (String oid : events != null ? events : new String[0]) {
                // An events entry without a matching database zip is skipped, e.g. abc is kept
                // only if databases lists abc.zip.
                if (databases.contains(oid + ".zip")) {
                    eventOids.add(oid);
                }
            }
        } catch (IOException e) {
            // Both listings happen before the loop, so on failure no oid has been added, isEmpty
            // is true and next does nothing.
            CCLogger.warn(TAG, "BundledEventUnpacker", "cannot list the packaged events: " + e.getMessage());
        }
    }

    public boolean isEmpty() {
        return eventOids.isEmpty();
    }

    public int getCount() {
        return eventOids.size();
    }

    /**
     * Unpacks the next packaged event, telling the delegate how the database unpacking gets on.
     */
    public void next(ILongRunningProcessDelegate delegate) {
        if (eventOids.isEmpty()) {
            return;
        }
        // The oid is removed before unpacking, so each event is tried once, even if its unpacking
        // fails.
        String oid = eventOids.remove(0);
        FileManager fileManager = FileManager.getInstance();
        String database = fileManager.unzipZipArchiveFromPathToPathWithTargetFilename(EventRelatedPathHelper.getBundledDatabase(oid),
                EventRelatedPathHelper.getDatabaseDestinationFolder(oid), EventRelatedPathHelper.getDatabaseDestinationFilename(oid), true, delegate);
        // theme.json lands at the root of the shared asset folder, so it is copied into the
        // event's own asset folder, but only when the asset unzip returned a result.
        if (fileManager.unzipZipArchiveFromPathToPath(EventRelatedPathHelper.getBundledAssets(oid), FileManager.getAssetAbsolutePath(), true) != null) {
            try {
                FileManager.copy(new File(FileManager.getAssetAbsolutePath(), "theme.json"),
                        new File(FileManager.getEventAssetAbsolutePath(oid), "theme.json"));
            } catch (IOException e) {
                CCLogger.warn(TAG, "next", "cannot put the theme of " + oid + " in place: " + e.getMessage());
            }
        }
        Event event = SyncObject.findFirstByOid(Event.class, oid);
        // The event counts as downloaded only if the database unzip returned a path and the app
        // database holds the event's record.
        if (database != null && event != null) {
            event.setIsDownloaded(true);
            event.save();
        } else {
            CCLogger.warn(TAG, "next", "packaged event " + oid + " was not unpacked");
        }
    }
}
