package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the server that the user has read the event's notifications published until a time:
 * PUT https://{v3}/notifications/read {event_oid, read_until} (retried until the server has it).
 */
public class ServerSettableNotificationSyncable implements CombinedUpdateStrategy.Syncable {

    private static final String TAG = "ServerSettableNotificationSyncable";

    /**
     * @param params the publication time of the newest notification read, ...
     */
    @Override
    public void sync(String... params) {
        String eventOid = Event.getSelectedEventOid();
        if (params.length == 0 || eventOid == null) {
            return;
        }
        try {
            JSONObject body = new JSONObject().put("event_oid", eventOid).put("read_until", params[0]);
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS).appendPath("read").toString();
            CompassHttpClient.getInstance().put(url, body, (JSONObject) null).retryable(eventOid).dispatch(null);
        } catch (JSONException e) {
            CCLogger.error(TAG, "sync", "can't build the read state", e);
        }
        Notification.forceNotifyObservers();
    }
}
