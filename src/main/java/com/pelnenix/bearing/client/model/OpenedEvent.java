package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic persistence for opened event.
 */
public class OpenedEvent {
    /**
     * Only save() reads this field; the getters always read the stored preferences, so an instance
     * built without JSON still sees the last saved event.
     */
    protected JSONObject eventJSON;

    public OpenedEvent(final JSONObject eventJSON) {
        this.eventJSON = eventJSON;
    }

    public OpenedEvent(final Event event) {
        this.eventJSON = event.toJSON();
    }

    /**
     * Instances made this way can read, clear and observe the stored event, but save() writes
     * nothing because eventJSON stays null.
     */
    public OpenedEvent() {
    }

    /**
     * Save event data for opened event.
     */
    public void save() {
        // With no JSON, or JSON that Event.fromJSON rejects, nothing is written and the previously
        // saved event stays in place.
        if(null == eventJSON) {
            return;
        }
        Event event = Event.fromJSON(eventJSON);
        if(null == event) {
            return;
        }

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("oid",                 event.getOid());
        editor.putString("short_name",          event.getShortName());
        editor.putString("name",                event.getName());
        List<String> features = event.getFeatures();
        // Duplicate features collapse and list order is lost; only membership matters to
        // isFeatureEnabled. A null list would throw here.
        Set<String> featureSet = new HashSet<String>(features);
        editor.putStringSet("features",         featureSet);
        // The full JSON is kept next to the extracted fields so getJSON can rebuild the whole
        // event later.
        editor.putString("json",                eventJSON.toString());
        editor.putString("game_settings_url",   event.getGameSettingsUrl());
        editor.putString("sync_url",            event.getSyncUrl());
        editor.putString("default_home",        event.getDefaultHome());
        editor.putString("content_mode",        event.getContentMode());
        editor.apply();
    }

    /**
     * Returns the event oid
     *
     * @return oid or {@code null}.
     */
    public String getOid() {
        return getPreferences().getString("oid", null);
    }

    /**
     * Returns the event short name
     *
     * @return short name or {@code null}.
     */
    public String getShortName() {
        return getPreferences().getString("short_name", null);
    }

    /**
     * Determines if a feature is enabled for this opened event.
     *
     * @param feature the feature to query.
     *
     * @return {@code true} if enabled, otherwise {@code false}.
     */
    public boolean isFeatureEnabled(final Event.Feature feature) {
        // With nothing saved, every feature reads as disabled.
        Set<String> features = getPreferences().getStringSet("features", null);
        return null != features && features.contains(feature.value());
    }

    /**
     * Returns the opened event JSONObject.
     *
     * @return opened event JSONObject or {@code null}.
     */
    public JSONObject getJSON() {
        String json = getPreferences().getString("json", null);
        // A missing, empty or unparseable stored string all give null.
        if(!TextUtils.isEmpty(json)) {
            try {
                return new JSONObject(json);
            }
            catch(JSONException e) {
            }
        }
        return null;
    }

    /**
     * Returns the game settings URL for the opened event
     *
     * @return game settings URL
     */
    public String getGameSettingsUrl() {
        return getPreferences().getString("game_settings_url", null);
    }

    /**
     * Returns the sync URL for the opened event
     *
     * @return sync URL
     */
    public String getSyncUrl() {
        return getPreferences().getString("sync_url", null);
    }

    /**
     * Returns the default home for the opened event
     *
     * @return default home
     */
    public String getDefaultHome() {
        return getPreferences().getString("default_home", null);
    }

    /**
     * Returns the content mode for the opened event
     *
     * @return content mode
     */
    public String getContentMode() {
        // With no stored mode this returns "standard", so isLite is false until a "limited" event
        // is saved.
        return getPreferences().getString("content_mode",
                "standard");
    }

    /**
     * Returns whether or not the app should prevent showing some of its content based on the content modes setting on the event.
     *
     * @return true if limited content is enabled and the event's content mode is limited.
     */
    public boolean isLite() {
        // Lite mode needs both the global "limited_content_client_apps" flag and an event content
        // mode of exactly "limited".
        if (!ApplicationSettings.isFeatureEnabled("limited_content_client_apps")) {
            return false;
        } else {
            return "limited".equals(getContentMode());
        }
    }

    /**
     * These four switches all follow isLite, so lite mode turns them all off together.
     */
    public boolean isLoginEnabled() {
        return !isLite();
    }

    public boolean isMyStuffEnabled() {
        return !isLite();
    }

    public boolean isBadgesEnabled() {
        return !isLite();
    }

    public boolean isAllSocialEnabled() {
        return !isLite();
    }

    /**
     * Clear all values and settings
     */
    public void clear() {
        SharedPreferences.Editor editor = getPreferences().edit();
        // Removes every key in this preferences file, including features and the raw JSON.
        editor.clear();
        editor.apply();
    }

    /**
     * Register a change listener on the opened event data.
     *
     * @param changeListener change listener
     */
    public void registerChangeListener(
            final SharedPreferences.OnSharedPreferenceChangeListener changeListener) {
        // The platform holds registered listeners weakly, so callers must keep their own reference
        // or callbacks stop.
        getPreferences().registerOnSharedPreferenceChangeListener(changeListener);
    }

    /**
     * Unregister a change listener on the opened event data.
     *
     * @param changeListener change listener
     */
    public void unregisterChangeListener(
            final SharedPreferences.OnSharedPreferenceChangeListener changeListener) {
        getPreferences().unregisterOnSharedPreferenceChangeListener(changeListener);
    }

    protected SharedPreferences getPreferences() {
        // The file name includes the application oid resource, so each app build keeps its own
        // opened event.
        String oid = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        return ApplicationDelegate.getContext().getSharedPreferences(String.format("pelnenix_app_%s_openedevent_preferences", oid),
                Context.MODE_PRIVATE);
    }
}
