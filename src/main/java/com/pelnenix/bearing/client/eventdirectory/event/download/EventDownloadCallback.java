/*
 * Reports progress, completion and failure of event download tasks, each tagged with a task type,
 * a status code and the event's oid.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import java.util.ArrayList;

public interface EventDownloadCallback {
    void onDownloadCompleted(int taskType, int status, String eventOid, ArrayList<String> updatedData, boolean isUserInitiated);

    void onDownloadFailed(int taskType, int status, String eventOid, Exception exception, boolean isUserInitiated);

    void onDownloadProgressUpdate(int taskType, int status, String eventOid);
}
