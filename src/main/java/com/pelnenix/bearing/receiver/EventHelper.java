package com.pelnenix.bearing.receiver;

import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Opens an event from outside the app's screens (e.g. a broadcast): a downloaded event is opened, any other
 * is downloaded first (and then opened).
 */
public class EventHelper {

    /**
     * Starts the opening of the event, or its download when it is not on the device. Call off the main thread.
     */
    public static void ensureEventExistsOrDownload(String eventOid) {
        Context context = ApplicationDelegate.getContext();
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        Intent intent = event != null && event.isDownloaded()
                ? EventOpeningActivity.buildEventOpeningIntent(context, eventOid, event.getName(), event.getEventSecret())
                : EventDownloadingActivity.buildEventDownloadingIntent(context, eventOid, null, null, null);
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
