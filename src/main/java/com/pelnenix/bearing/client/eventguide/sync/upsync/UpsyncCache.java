/*
 * Keeps the queued up sync requests as one JSON array string in private shared preferences, oldest
 * first. Every synchronized read or change parses the whole stored array again, and each change
 * writes the whole list back, so instances share no state beyond that stored string.
 */
package com.pelnenix.bearing.client.eventguide.sync.upsync;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The up sync requests that could not be sent (offline, logged out), kept on the device in the order they were made
 * until {@link UpSyncClientThread} sends them.
 */
public class UpsyncCache {
    private static final String TAG = UpsyncCache.class.getSimpleName();
    private static final String PREFS = "com.pelnenix.upsync";
    private static final String QUEUE = "queue";

    public synchronized void enqueue(QueuedShareItem item) {
        List<QueuedShareItem> items = items();
        // Removing an equal request before appending moves a repeated request to the end of the
        // queue instead of queuing it twice.
        items.remove(item);
        items.add(item);
        save(items);
    }

    /** The queued requests, oldest first. */
    public synchronized List<QueuedShareItem> items() {
        List<QueuedShareItem> items = new ArrayList<>();
        JSONArray json;
        try {
            json = new JSONArray(prefs().getString(QUEUE, "[]"));
        } catch (JSONException e) {
            // A stored string that is not a JSON array reads as an empty queue.
            json = new JSONArray();
        }
        for (int i = 0; i < json.length(); i++) {
            try {
                items.add(QueuedShareItem.fromJson(json.getJSONObject(i)));
            } catch (JSONException e) {
                // An entry that fails to parse is logged and left out, and the next save writes
                // the list without it.
                CCLogger.error(TAG, "items", "dropping an unreadable up sync request " + json.opt(i), e);
            }
        }
        return items;
    }

    public synchronized void remove(QueuedShareItem item) {
        List<QueuedShareItem> items = items();
        items.remove(item);
        save(items);
    }

    public static void clearUpsyncQueue() {
        // Drops the whole stored array, so items() falls back to "[]" and returns an empty list.
        prefs().edit().remove(QUEUE).apply();
    }

    private static void save(List<QueuedShareItem> items) {
        JSONArray json = new JSONArray();
        for (QueuedShareItem item : items) {
            json.put(item.toJSON());
        }
        prefs().edit().putString(QUEUE, json.toString()).apply();
    }

    private static SharedPreferences prefs() {
        return ApplicationDelegate.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
