/*
 * Base for operations on one event, keyed by its oid, with a helper that deletes that event's
 * temporary archive folders.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import com.pelnenix.bearing.client.util.file.FileManager;

import java.io.File;

public abstract class EventBasicOperation {
    protected final String eventOid;

    public EventBasicOperation(String eventOid) {
        this.eventOid = eventOid;
    }

    /**
     * Deletes six directories that EventRelatedPathHelper derives from the oid: the asset and
     * database temp paths, their while-downloading variants, and the while-downloading paths for
     * themes and icon packs.
     */
    protected void cleanupTempDirectory() {
        FileManager.getInstance().deleteDirectory(new File(EventRelatedPathHelper.getAssetArchiveTempPath(this.eventOid)));
        FileManager.getInstance().deleteDirectory(new File(EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(this.eventOid)));
        FileManager.getInstance().deleteDirectory(new File(EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(this.eventOid)));
        FileManager.getInstance().deleteDirectory(new File(EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(this.eventOid)));
        FileManager.getInstance().deleteDirectory(new File(EventRelatedPathHelper.getDatabaseArchiveTempPath(this.eventOid)));
        FileManager.getInstance().deleteDirectory(new File(EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(this.eventOid)));
    }
}
