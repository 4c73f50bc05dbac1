package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An event of the directory, as the server describes it (its JSON keys are the columns of the app database's
 * "events" table). One event is the selected one: the app works in its event database.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "events")
public class Event extends SyncObject implements Parcelable {
    private static final String TAG = "Event";

    /** Features an event can switch on (the values of its "features" array). */
    public enum Feature {
        ACTIVITY_FEED_REQUIRE_LOGIN,
        ATTENDEE_APPOINTMENTS,
        ATTENDEE_PROFILE_SETUP,
        GAME,
        HIDE_EVENT_SCHEDULE,
        MESSAGING,
        MY_BADGE,
        NAX,
        POLL,
        SESSION_RULES,
        SOCIAL_WALL,
        SURVEY,
        UPDATED_SCHEDULE_FORMAT;

        public String value() {
            return name().toLowerCase(Locale.US);
        }
    }

    /** Compliance features of an event (the values of its "compliance_features" array). */
    public enum ComplianceFeature {
        MESSAGING;

        public String value() {
            return name().toLowerCase(Locale.US);
        }
    }

    /** columns holding JSON, given back as JSON by toJSON */
    private static final String[] JSON_COLUMNS = {"features", "compliance_features", "asset_packages", "feeds"};

    private static JSONObject selectedEventJSON;
    private static Event selectedEvent;

    private final List<EventSetting> pendingSettings = new ArrayList<EventSetting>();

    public Event() {
        super();
    }

    public Event(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("short_name", String.class);
        map.put("start_date", String.class);
        map.put("end_date", String.class);
        map.put("time_zone", String.class);
        map.put("locality", String.class);
        map.put("icon_url", String.class);
        map.put("type", String.class);
        map.put("published", Boolean.class);
        map.put("is_hidden", Boolean.class);
        map.put("is_private", Boolean.class);
        map.put("is_downloaded", Boolean.class);
        map.put("event_secret", String.class);
        map.put("database_url", String.class);
        map.put("sync_url", String.class);
        map.put("game_settings_url", String.class);
        map.put("attendee_attachments_api", String.class);
        map.put("default_home", String.class);
        map.put("content_mode", String.class);
        map.put("appointment_mode", String.class);
        map.put("features", String.class);
        map.put("compliance_features", String.class);
        map.put("cc_branding", Boolean.class);
        map.put("invite_only", Boolean.class);
        map.put("login_required", Boolean.class);
        map.put("inactive_limit_seconds", Long.class);
        map.put("my_schedule_enabled", Boolean.class);
        map.put("session_scheduling_enabled", Boolean.class);
        map.put("session_capacity_integration_enabled", Boolean.class);
        map.put("asset_packages", String.class);
        map.put("feeds", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    // ================================================================================================
    // == JSON.

    /**
     * @return the event the server's event JSON describes (keys that are no column are left out); null for null
     */
    public static Event fromJSON(JSONObject json) {
        if (json == null) {
            return null;
        }
        Event event = new Event();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof JSONObject || value instanceof JSONArray) {
                value = value.toString();
            }
            ObjectJSONSerializer.setValueForObjectWithColumnName(event, JSONObject.NULL.equals(value) ? null : value, key);
        }
        return event;
    }

    /**
     * @return the event as the server's event JSON
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        for (String name : propertyNames()) {
            Object value = get(name);
            if (value == null) {
                continue;
            }
            try {
                if (propertyType(name) == Boolean.class) {
                    value = getAsBoolean(name);
                } else if (isJSONColumn(name) && value instanceof String) {
                    value = new JSONTokener((String) value).nextValue();
                }
                json.put(name, value);
            } catch (JSONException e) {
                CCLogger.warn(TAG, "toJSON", "left out " + name + ": " + e.getMessage());
            }
        }
        return json;
    }

    private static boolean isJSONColumn(String name) {
        for (String column : JSON_COLUMNS) {
            if (column.equals(name)) {
                return true;
            }
        }
        return false;
    }

    // ================================================================================================
    // == The selected event.

    /**
     * Selects the event (null: none); event database queries go to its database from now on.
     */
    public static void setSelectedEvent(Event event) {
        setSelectedEvent(event != null ? event.toJSON() : null);
    }

    public static void setSelectedEvent(JSONObject eventJSON) {
        String oid;
        synchronized (Event.class) {
            selectedEventJSON = eventJSON;
            selectedEvent = fromJSON(eventJSON);
            oid = selectedEvent != null ? selectedEvent.getOid() : null;
            StorageManager.setEventDatabaseOid(oid);
            CompassUriBuilder.refreshEventSpecificUrlMapping(oid);   // the event's server urls (sync, user data...)
        }
        // no database work under Event's lock: a sync may hold the event database and wait for the selected event
        if (oid != null && DatabaseHelper.databaseFileExists(oid)) {
            // the model classes of the tables come from the event database's metadata
            EntityMetadata.invalidateCache();
        }
    }

    public static synchronized Event getSelectedEvent() {
        return selectedEvent;
    }

    public static synchronized JSONObject getSelectedEventJSON() {
        return selectedEventJSON;
    }

    public static String getSelectedEventOid() {
        Event event = getSelectedEvent();
        return event != null ? event.getOid() : null;
    }

    /**
     * @return the selected event's time zone, the device's if no event is selected
     */
    public static TimeZone getSelectedEventTimeZone() {
        Event event = getSelectedEvent();
        return event != null ? event.getEventTimeZone() : TimeZone.getDefault();
    }

    /**
     * @return whether the selected event has the feature
     */
    public static boolean isFeatureEnabled(Feature feature) {
        Event event = getSelectedEvent();
        return event != null && event.featureEnabled(feature);
    }

    /**
     * @return whether the selected event is a NAX (new attendee experience) event
     */
    public static boolean isNAXEventSelected() {
        return isFeatureEnabled(Feature.NAX);
    }

    // ================================================================================================
    // == Queries.

    /**
     * @return the events matching the criteria (all for null), without preview events unless asked for
     */
    public static List<Event> getEvents(String criteria, boolean includePreviews) {
        List<Event> events = new ArrayList<Event>();
        for (Event event : findByCriteria(Event.class, criteria)) {
            if (includePreviews || !event.isPreview()) {
                events.add(event);
            }
        }
        return events;
    }

    public static List<Event> getDownloadedEvents() {
        return findByCriteria(Event.class, "is_downloaded IN ('1', 't', 'true')", "start_date ASC, end_date ASC");
    }

    public static List<String> getDownloadedEventOids(Context context) {
        List<String> oids = new ArrayList<String>();
        for (Event event : getDownloadedEvents()) {
            oids.add(event.getOid());
        }
        return oids;
    }

    // ================================================================================================
    // == Settings of the event database.

    /**
     * @return the event database's setting of that name, or a new one with the default value
     */
    public EventSetting getEventSettingForNameOrDefault(String name, String defaultValue) {
        EventSetting setting = EventSetting.settingForName(name);
        if (setting == null) {
            setting = new EventSetting();
            setting.setAttributeName(name);
            setting.setAttributeValue(defaultValue);
            setting.setIsUserSetting(true);
        }
        return setting;
    }

    /**
     * Keeps the setting to be saved with {@link #save(Context)}.
     */
    public void putSetting(EventSetting setting) {
        if (setting != null) {
            pendingSettings.add(setting);
        }
    }

    /**
     * Saves the event and the settings put since the last save.
     */
    public long save(Context context) {
        for (EventSetting setting : pendingSettings) {
            setting.save();
        }
        pendingSettings.clear();
        return save();
    }

    // ================================================================================================
    // == Properties.

    /**
     * Puts the tab last viewed in the event compass (activity feed) into the values of an event update.
     */
    public static void setLastTabViewedInEventCompass(ContentValues values, int tabIndex) {
        values.put("last_tab_viewed_in_event_compass", tabIndex);
    }

    public String getName() {
        return getAsString("name");
    }

    public String getShortName() {
        return getAsString("short_name");
    }

    public String getStartDateAsString() {
        return getAsString("start_date");
    }

    public String getEndDateAsString() {
        return getAsString("end_date");
    }

    public Date getStartDate() {
        return getDate("start_date", getEventTimeZone());
    }

    public Date getEndDate() {
        return getDate("end_date", getEventTimeZone());
    }

    /**
     * @return the start date in a calendar of the event's time zone
     */
    public Calendar getStartCalendar() {
        Calendar calendar = Calendar.getInstance(getEventTimeZone());
        Date start = getStartDate();
        if (start != null) {
            calendar.setTime(start);
        }
        return calendar;
    }

    /**
     * @return a "yyyy-MM-dd" formatter in the event's time zone
     */
    public SimpleDateFormat getDateFormatter() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        formatter.setTimeZone(getEventTimeZone());
        return formatter;
    }

    /**
     * @return the id of the event's time zone (e.g. "America/New_York"), the device's if it has none
     */
    public String getTimeZone() {
        String id = getAsString("time_zone");
        return TextUtils.isEmpty(id) ? TimeZone.getDefault().getID() : id;
    }

    private TimeZone getEventTimeZone() {
        return TimeZone.getTimeZone(getTimeZone());
    }

    public String getLocality() {
        return getAsString("locality");
    }

    public String getIconUrl() {
        return getAsString("icon_url");
    }

    public String getType() {
        return getAsString("type");
    }

    /**
     * @return whether the event is not published yet (shown to its planners only)
     */
    public boolean isPreview() {
        return get("published") != null && !getAsBoolean("published");
    }

    public boolean isDownloaded() {
        return getAsBoolean("is_downloaded");
    }

    public void setIsDownloaded(boolean isDownloaded) {
        put("is_downloaded", isDownloaded);
    }

    public boolean getIsPrivate() {
        return getAsBoolean("is_private");
    }

    public String getEventSecret() {
        return getAsString("event_secret");
    }

    public void setEventSecret(String eventSecret) {
        put("event_secret", eventSecret);
    }

    public String getDatabaseUrl() {
        return getAsString("database_url");
    }

    public void setDatabaseUrl(String databaseUrl) {
        put("database_url", databaseUrl);
    }

    public String getSyncUrl() {
        return getAsString("sync_url");
    }

    public String getGameSettingsUrl() {
        return getAsString("game_settings_url");
    }

    public String getAttendeeAttachmentsApi() {
        return getAsString("attendee_attachments_api");
    }

    public String getDefaultHome() {
        return getAsString("default_home");
    }

    /**
     * @return "standard" or "limited"
     */
    public String getContentMode() {
        String mode = getAsString("content_mode");
        return TextUtils.isEmpty(mode) ? "standard" : mode;
    }

    public String getAppointmentMode() {
        return getAsString("appointment_mode");
    }

    public boolean getCcBranding() {
        return getAsBoolean("cc_branding");
    }

    public boolean isInviteOnly() {
        return getAsBoolean("invite_only");
    }

    public boolean isLoginRequired() {
        return getAsBoolean("login_required");
    }

    /**
     * @return seconds of inactivity after which the user is logged out, null if no limit
     */
    public Long getInactiveLimitSeconds() {
        return getAsLong("inactive_limit_seconds");
    }

    /**
     * @return whether the event has a personal schedule (on unless the event switches it off)
     */
    public boolean isMyScheduleEnabled() {
        return get("my_schedule_enabled") == null || getAsBoolean("my_schedule_enabled");
    }

    public boolean isSessionSchedulingEnabled() {
        return getAsBoolean("session_scheduling_enabled");
    }

    public boolean getSessionCapacityIntegrationEnabled() {
        return getAsBoolean("session_capacity_integration_enabled");
    }

    /**
     * @return the values of the event's "features" array
     */
    public List<String> getFeatures() {
        return stringList("features");
    }

    public boolean featureEnabled(Feature feature) {
        return feature != null && getFeatures().contains(feature.value());
    }

    public boolean isComplianceFeatureEnabled(ComplianceFeature feature) {
        return feature != null && stringList("compliance_features").contains(feature.value());
    }

    private List<String> stringList(String column) {
        String value = getAsString(column);
        if (TextUtils.isEmpty(value)) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "stringList", column + " is not a JSON array: " + value);
        }
        return list;
    }

    // ================================================================================================
    // == Parcelable.

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
