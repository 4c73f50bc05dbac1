/*
 * Keeps an in-memory map from event oid to event JSON, persisted as one JSON object in the app
 * setting "cachedDownloadInfo" and loaded when the singleton is created. Every read or change runs
 * as a callback while holding the map's lock, so a pending reload and the callback happen as one
 * step. updateCache writes the whole map back to the setting after its callback. Each stored JSON
 * carries a "flag" field naming the event's download state.
 */
package com.pelnenix.bearing.client.eventdirectory.event.cache;

import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCache {
    private static EventCache instance;
    /**
     * Insertion-ordered, and also the lock object used by useCacheForResult, so callbacks never
     * run at the same time.
     */
    private final Map<String, JSONObject> hiddenCache = Collections.synchronizedMap(new LinkedHashMap());
    /**
     * When true, the next access reloads entries from the setting before running its callback.
     */
    private boolean isDirty = false;

    public interface UsingCache {
        void withCache(Map<String, JSONObject> cache);
    }

    interface UsingCacheForResult<T> {
        T withCache(Map<String, JSONObject> cache);
    }

    public static synchronized EventCache getInstance() {
        EventCache eventCache;
        synchronized (EventCache.class) {
            if (instance == null) {
                instance = new EventCache();
            }
            eventCache = instance;
        }
        return eventCache;
    }

    private EventCache() {
        restoreCache();
    }

    <T> T useCacheForResult(UsingCacheForResult<T> callback) {
        // The callback gets the live map, not a copy, so whatever it stores or removes is seen by
        // every later caller.
        T result;
        synchronized (hiddenCache) {
            if (isDirty) {
                restoreCache();
                isDirty = false;
            }
            result = callback.withCache(hiddenCache);
        }
        return result;
    }

    /**
     * Wraps a no-result callback as one that returns null, so both kinds share the same locking
     * and reload.
     */
    void useCache(UsingCache callback) {
        useCacheForResult(new UsingCacheForResult<Object>() {
            public Object withCache(Map<String, JSONObject> cache) {
                callback.withCache(cache);
                return null;
            }
        });
    }

    /**
     * The save is a separate locked step after the callback, so a change made by another thread in
     * between is saved along with this one.
     */
    public void updateCache(UsingCache callback) {
        useCache(callback);
        save();
    }

    /**
     * Only adds or replaces entries: keys already in the map but absent from the setting are kept,
     * and values that are not JSON objects are skipped.
     */
    private void restoreCache() {
        JSONObject eventsJson = (JSONObject) SettingsHelper.settingJSONForName("cachedDownloadInfo", DBContext.DBContextType.APP);
        if (eventsJson != null) {
            Iterator<String> keys = eventsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject eventJson = eventsJson.optJSONObject(key);
                if (eventJson != null) {
                    hiddenCache.put(key, eventJson);
                }
            }
        }
    }

    protected void save() {
        useCache(new UsingCache() {
            public void withCache(Map<String, JSONObject> cache) {
                // The whole map is serialized at once, so the setting mirrors the full cache
                // rather than a single change.
                JSONObject events = new JSONObject(cache);
                SettingsHelper.saveAppSettingValueForName(!(events instanceof JSONObject) ? events.toString() : JSONObjectInstrumentation.toString(events), "cachedDownloadInfo");
            }
        });
    }

    /**
     * Puts "flag" on the caller's own object, so the caller's JSON changes too. That same object
     * is stored under its "oid" value, saved, and returned.
     */
    public JSONObject addEventToCache(JSONObject evt, final String state) {
        try {
            evt.put("flag", state);
        } catch (JSONException e) {
        }
        final String oid = evt.optString("oid");
        updateCache(new UsingCache() {
            public void withCache(Map<String, JSONObject> cache) {
                cache.put(oid, evt);
            }
        });
        return evt;
    }

    /**
     * A null oid is ignored and nothing is saved.
     */
    public void removeEventFromCache(final String eventOid) {
        if (eventOid != null) {
            updateCache(new UsingCache() {
                public void withCache(Map<String, JSONObject> cache) {
                    cache.remove(eventOid);
                }
            });
        }
    }

    /**
     * A null or empty oid returns null without taking the lock. Otherwise the stored object itself
     * is returned, so edits to it reach the map without a save.
     */
    public JSONObject getCachedEvent(String eventOid) {
        if (!TextUtils.isEmpty(eventOid)) {
            return useCacheForResult(new UsingCacheForResult<JSONObject>() {
                public JSONObject withCache(Map<String, JSONObject> cache) {
                    return cache.get(eventOid);
                }
            });
        }
        return null;
    }
}
