/*
 * Parses the synced session array, strips every nested array or object from each wrapped record,
 * and passes the re-serialized array to the superclass to save under "activities". Malformed JSON
 * is logged and counts as zero rows saved.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncException;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves synced sessions ([{"activity": {...}}]), leaving out what a session embeds (presenters, tags...): those
 * are no columns of "activities" and come in their own tables.
 */
public class SessionDeserializer extends StreamingJsonDeserializer {
    private static final String TAG = SessionDeserializer.class.getSimpleName();

    public SessionDeserializer() {
        super("activities");
    }

    @Override
    public long deserializeAndSaveObjects(String json) throws SyncException, DatabaseException {
        long rowsAffected = 0;
        try {
            // The text is parsed, stripped and serialized again, so the superclass sees only
            // scalar fields.
            rowsAffected = super.deserializeAndSaveObjects(getStrippedArray(json).toString());
        } catch (JSONException jse) {
            // Only the parse inside getStrippedArray can land here; SyncException and
            // DatabaseException from saving still propagate.
            CCLogger.warn(TAG, "Unable to parse json from " + json);
        }
        return rowsAffected;
    }

    private JSONArray getStrippedArray(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); ++i) {
            JSONObject wrapper = array.getJSONObject(i);
            Iterator<String> names = wrapper.keys();
            while (names.hasNext()) {
                // optJSONObject gives null for a non-object value, so a wrapper entry such as
                // "activity": "x" is skipped.
                JSONObject object = wrapper.optJSONObject(names.next());
                if (object == null) {
                    continue;
                }
                // Keys are collected first and removed afterwards, because removing entries while
                // iterating keys() would disturb that iterator.
                List<String> embedded = new ArrayList<String>();
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = object.get(key);
                    // For {"name":"Keynote","presenters":[...],"track":{...}} only name is kept;
                    // JSONObject.NULL is neither type, so null fields stay.
                    if (value instanceof JSONArray || value instanceof JSONObject) {
                        embedded.add(key);
                    }
                }
                for (String key : embedded) {
                    object.remove(key);
                }
            }
        }
        return array;
    }
}
