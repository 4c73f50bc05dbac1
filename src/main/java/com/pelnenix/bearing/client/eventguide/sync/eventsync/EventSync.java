/*
 * Fetches the selected event from the server and copies each field of the answer, except
 * is_downloaded and event_secret, onto the stored copy, saving it if any value changed. The saved
 * event becomes the selected event if it is still selected, and is recorded as an opened event. A
 * done message is sent in every case, including an early return.
 */
package com.pelnenix.bearing.client.eventguide.sync.eventsync;

import android.os.Messenger;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The down sync's event task: brings the selected event's own record (name, dates, features, urls...) up to date
 * with the server's (GET client/v3/events/<oid>: {"event": {...}}); what only the device knows (downloaded, the
 * event secret) is kept.
 */
public class EventSync implements ISyncTask {
    private final AtomicBoolean interrupt;

    public EventSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt != null ? interrupt : new AtomicBoolean();
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        try {
            Event selected = Event.getSelectedEvent();
            // With no selected event nothing is fetched, but the finally block still sends the
            // done message.
            if (selected == null) {
                return;
            }
            String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL).appendPath(selected.getOid()).toString();
            // Blocks until the server answers.
            HttpResult result = CompassHttpClient.getInstance().get(url, null, null).waitForResponse();
            // The flag is checked only after the request returns, so an interrupted task drops the
            // answer it received.
            if (interrupt.get()) {
                throw new InterruptedException();
            }
            // An answer that is not JSON, or has no "event" object, leaves json null, and nothing
            // changes.
            JSONObject json = result instanceof JsonHttpResult && ((JsonHttpResult) result).json != null
                    ? ((JsonHttpResult) result).json.optJSONObject("event") : null;
            // The stored copy is read again from the database, not taken from the selected
            // instance.
            Event event = json != null ? SyncObject.findFirstByOid(Event.class, selected.getOid()) : null;
            // The answer's oid must match the request. update saves before the selection is
            // checked, so the event is saved even if another event was selected meanwhile; only
            // the selection step depends on the check.
            if (event != null && selected.getOid().equals(json.optString("oid")) && update(event, json)
                    && selected.getOid().equals(Event.getSelectedEventOid())) {
                Event.setSelectedEvent(event);
                new OpenedEvent(event).save();
            }
        } finally {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }
    }

    /** Sets the server's values on the event and saves it if one of them is new; returns whether one was. */
    private static boolean update(Event event, JSONObject json) {
        boolean changed = false;
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // These values exist only on the device and are never overwritten from the server.
            if ("is_downloaded".equals(key) || "event_secret".equals(key)) {
                continue;
            }
            Object value = json.opt(key);
            if (value instanceof JSONObject || value instanceof JSONArray) {
                // Nested objects and arrays are stored as their JSON text.
                value = value.toString();
            }
            String before = event.getAsString(key);
            // A JSON null clears the column.
            ObjectJSONSerializer.setValueForObjectWithColumnName(event, JSONObject.NULL.equals(value) ? null : value, key);
            // The string forms before and after the set are compared: a stored "5" with 6 from the
            // server counts as a change, while an equal value does not.
            changed |= !TextUtils.equals(before, event.getAsString(key));
        }
        if (changed) {
            // Marks the record as last written by a server update before it is saved.
            event.setUpdatedBy("S");
            event.save();
        }
        return changed;
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }
}
