/*
 * Stores named settings as string values in the event_settings table, one row per attribute name,
 * each flagged as a user setting or not. Static helpers look a setting up by name, create or
 * update it, and delete it. Integers and JSON arrays are turned into text before saving. The
 * property map here lists the three columns that the accessors read and write through getAsString,
 * getAsBoolean and put. Logout removes the user-flagged rows, and a reset step clears the stored
 * last down-sync time in each downloaded event's own database.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

@DatabaseTable(tableName = "event_settings")
public class EventSetting extends SyncObject implements IUserSettingable {
    public static final String TAG = "EventSetting";

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("attribute_name", String.class);
        map.put("attribute_value", String.class);
        map.put("is_user_setting", Boolean.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return this.propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String property) {
        return this.propertyNamesAndTypes().get(property);
    }

    @Override
    public long saveWithUpdatedAt(Date updatedAt) {
        // There can only be one instance of a setting by name per database, so before we create a new one, delete the old one first
        // (this won't fail if there is no existing setting by that name)
        EventSetting s = findFirstByCriteria(EventSetting.class, "attribute_name = ?", this.getAttributeName());
        if (s != null) s.delete();

        // now save the new setting
        return super.saveWithUpdatedAt(updatedAt);
    }

    @Override
    public boolean getIsUserSetting() {
        return this.getAsBoolean("is_user_setting");
    }

    /**
     * Returns the first row whose attribute_name equals the given name, or null when the name is
     * null or no row matches.
     */
    public static EventSetting settingForName(String name) {
        if (name == null) {
            return null;
        }
        return findFirstByCriteria(EventSetting.class, "attribute_name = ?", name);
    }

    /**
     * Null when no setting exists for the name.
     */
    public static String settingValueForName(String name) {
        EventSetting setting = settingForName(name);
        if (setting != null)
            return setting.getAttributeValue();
        return null;
    }

    /** Convenience method that saves the setting asynchronously on a background thread */
    public static void saveSettingValueForNameAsync(final String value, final String name, final boolean isUserSetting) {
        // Ensure the save of the EventSettings always happens on a background thread when using this method
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on the shared thread pool, so several pending saves may run concurrently
                // and finish in any order; the caller gets no result back.
                saveSettingValueForName(value, name, isUserSetting);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Updates the existing row for the name in place, otherwise builds a new one with the same
     * three fields. Any exception during save is logged and swallowed, so a non-null result does
     * not prove the row was written; null comes back only when value or name is null.
     */
    public static EventSetting saveSettingValueForName(String value, String name, boolean isUserSetting) {
        if (value == null || name == null) {
            return null;
        }
        EventSetting setting = settingForName(name);
        try {
            if (setting != null) {
                setting.setAttributeValue(value);
                setting.setIsUserSetting(isUserSetting);
                setting.save();
            } else {
                setting = new EventSetting();
                setting.setAttributeName(name);
                setting.setIsUserSetting(isUserSetting);
                setting.setAttributeValue(value);
                setting.save();
            }
        } catch (Exception e) {
            CCLogger.error(TAG,"saveSettingValueForName",
                           String.format("Error saving setting to database. name = %s, value = %s, isUserSetting = %s. Error message = %s", name, value, isUserSetting, e.getLocalizedMessage()), e);
        }
        return setting;
    }

    /**
     * Saves as a non-user setting.
     */
    public static EventSetting saveSettingValueForName(String value, String name) {
        return saveSettingValueForName(value, name, false);
    }

    /**
     * The number is stored as its decimal text, so 42 becomes "42".
     */
    public static EventSetting saveSettingValueForName(int value, String name, boolean isUserSetting) {
        String valueString = String.valueOf(value);
        return saveSettingValueForName(valueString, name, isUserSetting);
    }

    /**
     * Stores the array's JSON text as a non-user setting, so an array holding 1 and 2 is saved as
     * "[1,2]"; the array must not be null, since toString is called on it.
     */
    public static EventSetting saveSettingValueForName(JSONArray value, String name) {
        String valueJSONString = value.toString();
        return saveSettingValueForName(valueJSONString, name, false);
    }

    /**
     * Does nothing for a null name; a missing setting is not an error, and failures are logged
     * rather than thrown.
     */
    public static void deleteSettingForName(String name){
        if(name == null){
            return;
        }

        try {
            EventSetting setting = settingForName(name);
            if (setting != null) {
                setting.delete();
            }
        } catch (Exception e) {
            CCLogger.error(TAG,"deleteSettingForName",
                    String.format("Error deleting event setting = %s. Error message = %s", name, e.getLocalizedMessage()), e);
        }
    }

    public String getAttributeName() {
        return this.getAsString("attribute_name");
    }

    public void setAttributeName(String attributeName) {
        this.put("attribute_name", attributeName);
    }

    public String getAttributeValue() {
        return this.getAsString("attribute_value");
    }

    public void setAttributeValue(String attributeValue) {
        this.put("attribute_value", attributeValue);
    }

    public void setValue(String value) {
        setAttributeValue(value);
    }

    public void setIsUserSetting(Boolean isUserSetting) {
        this.put("is_user_setting", isUserSetting);
    }

    public static void cleanupOnLogout() {
        // Builds "is_user_setting=?" and removes every event_settings row whose flag matches "1",
        // leaving non-user settings in place.
        String selection = String.format("%s=?", "is_user_setting");
        StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT, "event_settings", selection, new String[]{"1"});
    }

    @Override
    public String toString() {
        return " setting name : " + getAttributeName() + ", value : " +
                getAttributeValue() + ", is user setting : " + getIsUserSetting() + ", oid : " + getOid();
    }

    /**
     * For each oid from Event.getDownloadedEventOids, sets attribute_value to null on the
     * lastDownSyncUTC row in that event's own database, keeping the row itself.
     */
    public static void resetLastSyncDateForDownloadedEvents(Context context) {
        List<String> downloadedEventOids = Event.getDownloadedEventOids(context);
        ContentValues cv = new ContentValues();
        // The cast selects the put(String, String) overload, so the column is written as SQL NULL.
        cv.put("attribute_value", (String) null);
        for(String oid : downloadedEventOids){
            StorageManager.getInstance().getDatabaseQueryHelper().update(new com.pelnenix.bearing.client.util.db.DBContext.EventDb(oid), "event_settings", cv, "attribute_name = ?", new String[]{"lastDownSyncUTC"});
        }
    }
}
