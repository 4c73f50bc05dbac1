/*
 * Static getters and setters over Android SharedPreferences, using three stores. One is an
 * app-wide file whose name includes the cc_application_oid string resource. Another is one file
 * per event, named with both that OID and the event id. The third is a separate
 * "pelnenix_preferences" file used here for the device id, which is also copied to a JSON backup
 * file under the app's files directory and read back from it when the preference is empty. Writes
 * use apply(), which updates the in-memory values at once and writes to disk in the background.
 * Event getters given an empty event id read the app-wide file, while several event setters return
 * without writing when the id is empty.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.notifications.push.PushNotification;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.Environment;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PreferencesHelper {
    private static final String TAG = "PreferencesHelper";

    public static String DO_NOT_SHOW_LOGIN_PROMPT_PAGE = "doNotShowLoginPromptPage";
    public static String HAS_SHOWN_ATTENDEE_NOT_YET_ACTIVE = "hasShownAttendeeNotYetActive";
    public static String MAPS_READY = "maps_ready";

    private static SharedPreferences getLocalPreferences() {
        // Including the OID in the file name keeps builds with different OIDs on one device from
        // sharing preferences. Every accessor needs ApplicationDelegate.getContext() to be
        // available.
        String applicationOIDString = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        return ApplicationDelegate.getContext().getSharedPreferences(String.format("pelnenix_app_preferences_%s", applicationOIDString), Context.MODE_PRIVATE);
    }

    private static SharedPreferences getLocalEventPreferences(String eventId) {
        // A null or empty eventId falls back to the app-wide file. An event getter called without
        // an id therefore reads app-wide values, and deleteLocalSharedPreferenceForEvent with an
        // empty id clears the app-wide file.
        if (TextUtils.isEmpty(eventId)) {
            return getLocalPreferences();
        }
        String applicationOIDString = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        return ApplicationDelegate.getContext().getSharedPreferences(String.format("pelnenix_app_preferences_app%s_event%s", applicationOIDString, eventId), Context.MODE_PRIVATE);
    }

    public static boolean getIsFirstLoad() {
        // The default is true, so a fresh install reports a first load until setIsFirstLoad(false)
        // is called.
        return getLocalPreferences().getBoolean("isFirstLoad", true);
    }

    public static void setIsFirstLoad(boolean isFirstLoad) {
        SharedPreferences.Editor editor = getLocalPreferences().edit();
        editor.putBoolean("isFirstLoad", isFirstLoad);
        editor.apply();
    }

    // -------------------------
    // Push Notifications
    // -------------------------
    public static synchronized void setPushToken(String pushToken) {
        SharedPreferences.Editor editor = getLocalPreferences().edit();
        editor.putString("pushToken", pushToken);
        editor.apply();
    }

    public static String getPushToken() {
        // An empty string means no token has been stored.
        return getLocalPreferences().getString("pushToken", "");
    }

    public static void setLastPushNotification(String eventId, PushNotification notification) {
        SharedPreferences.Editor editor = getLocalEventPreferences(eventId).edit();
        // The stored form is whatever notification.toString() returns; getLastPushNotification
        // rebuilds the object from that string through the PushNotification constructor.
        editor.putString("lastPushNotification", notification.toString());
        editor.apply();
    }

    // WARNING: This seems vulnerable to change the format in the future.
    public static PushNotification getLastPushNotification(String eventId) {
        String notificationString = getLocalEventPreferences(eventId).getString("lastPushNotification", "{}");
        // The "{}" default also marks "nothing stored", so a stored notification whose text is
        // exactly "{}" reads back as null.
        if (notificationString.equals("{}"))
            return null;
        return new PushNotification(notificationString);
    }

    // -------------------------
    // App startup
    // -------------------------
    public static boolean getIsAppStartupTaskFinished() {
        // The default is false until the startup task records that it has finished.
        return getLocalPreferences().getBoolean("isAppStartupTaskFinished", false);
    }

    public static void setIsAppStartupTaskFinished(boolean isAppStartupTaskFinished) {
        SharedPreferences.Editor editor = getLocalPreferences().edit();
        editor.putBoolean("isAppStartupTaskFinished", isAppStartupTaskFinished);
        editor.apply();
    }

    // -------------------------
    // Unique device identifier
    // -------------------------
    public static boolean setDeviceId(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            // An empty id is rejected with false, and neither the preference nor the backup file
            // is touched.
            return false;
        }

        SharedPreferences sharedPreferences = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("device_guid", deviceId);
        editor.apply();
        // The return value only reports whether the backup file was written; the preference itself
        // is applied in the background.
        return savePreferencesToInternalStorage();
    }

    public static String getDeviceId() {
        SharedPreferences sharedPreferences = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
        // The order is preference, then backup file, then a new random UUID. On a fresh install
        // with no backup, the preference is null, the restore returns false because the file does
        // not exist, and a new UUID is generated and stored in both places.
        String deviceId = sharedPreferences.getString("device_guid", null);
        if (TextUtils.isEmpty(deviceId)) {
            if (restorePreferencesFromInternalStorage()) {
                // Restored values are applied before this check, and apply() updates the in-memory
                // values at once, so contains() sees the restored key in the same call.
                if (sharedPreferences.contains("device_guid")) {
                    deviceId = sharedPreferences.getString("device_guid", null);
                }
            }

            if (TextUtils.isEmpty(deviceId)) {
                // Device has no GUID, create one
                deviceId = UUID.randomUUID().toString();
                setDeviceId(deviceId);
            }
        }

        return deviceId;
    }

    protected static boolean restorePreferencesFromInternalStorage() {
        String path = ApplicationDelegate.getContext().getFilesDir().toString();
        // The same path is built in savePreferencesToInternalStorage; the two must stay identical
        // for the backup to be found.
        path += "/data/pelnenix/shared_prefs/pelnenix_preferences.bak";
        File file = new File(path);
        if (!file.exists())
            return false;

        String readDataFromFile;
        byte[] readBytes = FilesystemUtil.readDataFromFile(path);
        if (readBytes == null) {
            CCLogger.error(TAG, "Failed to retrieve data from persisted shared preferences. file is empty");
            return false;
        }
        // Bytes are decoded with the platform default charset, matching getBytes() in
        // savePreferencesToInternalStorage.
        readDataFromFile = new String(readBytes);

        JSONObject json;
        try {
            json = JSONObjectInstrumentation.init(readDataFromFile);
            JSONArray keys = json.names();
            SharedPreferences sharedPreferences = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            for (int i = 0; i < keys.length(); i++) {
                // Every value is read with getString and written with putString, so any value that
                // was not a string comes back as a string.
                String value = json.getString((String) keys.get(i));
                if (value != null) {
                    editor.putString((String) keys.get(i), value);
                }
            }
            editor.apply();
            return true;
        } catch (JSONException jse) {
            CCLogger.error(TAG, "Failed to retrieve data from persisted shared preferences." + jse.toString());
            return false;
        }
    }

    private static boolean savePreferencesToInternalStorage() {
        SharedPreferences sharedPreferences = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
        // getAll() already includes a value that was just applied, so a backup written right after
        // setDeviceId contains the new id.
        Map preferenceMap = sharedPreferences.getAll();
        JSONObject json = new JSONObject(preferenceMap);

        // The map is written out as JSON text through JSONObjectInstrumentation.toString, the same
        // JSON text that the restore parses.
        String jsonString = (!(json instanceof JSONObject)) ? json.toString() : JSONObjectInstrumentation.toString(json);
        String path = ApplicationDelegate.getContext().getFilesDir().toString();
        path += "/data/pelnenix/shared_prefs/pelnenix_preferences.bak";

        // Success means saveDataToFile returned a non-null result.
        return FilesystemUtil.saveDataToFile(jsonString.getBytes(), path) != null;
    }
    // ------------------------------------------------------------------
    // App data related
    // ------------------------------------------------------------------

    public static int getAppDbVersion() {
        // 0 means no database version has been recorded yet.
        return getLocalPreferences().getInt("app_db_version", 0);
    }

    public static void setAppDbVersion(int value) {
        SharedPreferences.Editor editor = getLocalPreferences().edit();
        editor.putInt("app_db_version", value);
        editor.apply();
    }

    public static int getLastAppVersionRun() {
        // 0 means no app version has been recorded as run.
        return getLocalPreferences().getInt("last_app_version_run", 0);
    }

    public static void setLastAppVersionRun(int value) {
        SharedPreferences.Editor editor = getLocalPreferences().edit();
        editor.putInt("last_app_version_run", value);
        editor.apply();
    }

    public static void setLastUser(String oid, String eventId) {
        // An empty eventId writes last_user to the app-wide file; otherwise it is written to that
        // event's file.
        SharedPreferences.Editor editor = TextUtils.isEmpty(eventId) ? getLocalPreferences().edit() : getLocalEventPreferences(eventId).edit();
        editor.putString("last_user", oid);
        editor.apply();
    }

    public static boolean getIsScreenshotMode() {
        return getLocalPreferences().getBoolean("is_screenshot_mode", false);
    }

    public static void setIsScreenshotMode(boolean value) {
        SharedPreferences.Editor editor = getLocalPreferences().edit();
        editor.putBoolean("is_screenshot_mode", value);
        editor.apply();
    }

    public static boolean getIsScreenshotEnabledOnSecureWindow() {
        Environment currentEnvironment = Environment.fromString(ApplicationDelegate.getContext().getString(R.string.cc_environment));
        // In the production environment this always returns false and the setter below ignores
        // writes. In other environments the stored value is used, defaulting to true.
        if (Environment.PRODUCTION == currentEnvironment) {
            return false;
        }
        return getLocalPreferences().getBoolean("is_screenshot_enabled_on_secure_windows", true);
    }

    public static void setIsScreenshotEnabledOnSecureWindow(boolean value) {
        Environment currentEnvironment = Environment.fromString(ApplicationDelegate.getContext().getString(R.string.cc_environment));
        if (Environment.PRODUCTION == currentEnvironment) {
            return;
        }

        SharedPreferences.Editor editor = getLocalPreferences().edit();
        editor.putBoolean("is_screenshot_enabled_on_secure_windows", value);
        editor.apply();
    }

    public static String getAppDbEncryptedPassword() {
        // Stored and returned exactly as given, with an empty string when nothing is stored.
        return getLocalPreferences().getString("app-db-encrypted-password", "");
    }

    public static void setAppDbEncryptedPassword(String encryptedPassword) {
        SharedPreferences.Editor editor = getLocalPreferences().edit();
        editor.putString("app-db-encrypted-password", encryptedPassword);
        editor.apply();
    }

    public static String getDbEncryptedPassword(String fileName) {
        // There is one key per database file name, for example "db-encrypted-password-event.db"
        // for the file "event.db"; all of them sit in the app-wide file.
        String prefKey = String.format("db-encrypted-password-%s", fileName);
        return getLocalPreferences().getString(prefKey, "");
    }

    public static void setDbEncryptedPassword(String fileName, String encryptedPassword) {
        String prefKey = String.format("db-encrypted-password-%s", fileName);
        SharedPreferences.Editor editor = getLocalPreferences().edit();
        editor.putString(prefKey, encryptedPassword);
        editor.apply();
    }

    public static String getScreenshotNxUrl() {
        return getLocalPreferences().getString("screenshot_nx_url", "");
    }

    public static void setScreenshotNxUrl(String value) {
        SharedPreferences.Editor editor = getLocalPreferences().edit();
        editor.putString("screenshot_nx_url", value);
        editor.apply();
    }

    public static String getAppVersionCheckerUnsupportedResponseJson() {
        return getLocalPreferences().getString("app_version_checker_unsupported_response_json", "");
    }

    public static void setAppVersionCheckerUnsupportedResponseJson(String value) {
        SharedPreferences.Editor editor = getLocalPreferences().edit();
        editor.putString("app_version_checker_unsupported_response_json", value);
        editor.apply();
    }

    public static boolean getHasShownAppVersionCheckerNoticeDialog() {
        return getLocalPreferences().getBoolean("has_shown_app_version_checker_notice_dialog", false);
    }

    public static void setHasShownAppVersionCheckerNoticeDialog(boolean value) {
        SharedPreferences.Editor editor = getLocalPreferences().edit();
        editor.putBoolean("has_shown_app_version_checker_notice_dialog", value);
        editor.apply();
    }

    public static long getInactivityTimestampForEvent(String eventId) {
        // 0 means no inactivity time has been stored for the event.
        return getLocalEventPreferences(eventId).getLong("inactivityTimestamp", 0);
    }

    public static void setInactivityTimestampForEvent(String eventId, long inactivityTimestamp) {
        boolean enabled = ApplicationSettings.isFeatureEnabled("login_inactivity_timeout");
        // The timestamp is only written when the login_inactivity_timeout feature is on, the event
        // id is non-empty and a user is authenticated; otherwise the call does nothing and the old
        // value stays.
        if (!enabled || TextUtils.isEmpty(eventId) || !AuthenticationHelper.isAuthenticated()) {
            return;
        }
        SharedPreferences.Editor editor = getLocalEventPreferences(eventId).edit();
        editor.putLong("inactivityTimestamp", inactivityTimestamp);
        editor.apply();
    }


    public static long getEventOpenedTimestamp(String eventId) {
        // 0 means the event has no recorded open time.
        return getLocalEventPreferences(eventId).getLong("eventOpenedTimestamp", 0);
    }

    public static void setEventOpenedTimestamp(String eventId, long eventOpenedTimestamp) {
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        SharedPreferences.Editor editor = getLocalEventPreferences(eventId).edit();
        editor.putLong("eventOpenedTimestamp", eventOpenedTimestamp);
        editor.apply();
    }

    // ---------------------------------------------------------------------
    //  Gameification
    // ---------------------------------------------------------------------
    public static boolean havePlayerSettingsBeenUpdated(String eventId) {
        return getLocalEventPreferences(eventId).getBoolean("playerSettingsUpdated", false);
    }

    public static void setPlayerSettingsUpdated(String eventId, boolean updated) {
        boolean enabled = ApplicationSettings.isFeatureEnabled("game");
        // Writes are dropped unless the game feature is enabled, so the getter keeps returning
        // false or the last stored value.
        if (!enabled || TextUtils.isEmpty(eventId)) {
            return;
        }
        SharedPreferences.Editor editor = getLocalEventPreferences(eventId).edit();
        editor.putBoolean("playerSettingsUpdated", updated);
        editor.apply();
    }

    // Because some preferences are overloaded to the user and are user specific we need to get the value in a user specific way.
    public static void setBooleanUserOneTimePreferenceForEvent(String eventID, String preferenceType, boolean value) {
        if (TextUtils.isEmpty(eventID) || TextUtils.isEmpty(preferenceType)) {
            return;
        }
        // The key gets the current user's OID as a suffix, so "flag" becomes "flag42" for the user
        // with OID 42. Different users on one device then keep separate values, and with no user
        // the suffix is empty.
        preferenceType = getUserSpecificSettingName(preferenceType);

        setBooleanPreferenceForEvent(eventID, preferenceType, value);
    }

    public static boolean getBooleanUserOneTimePreferenceForEvent(String eventID, String preferenceType) {
        boolean userPreferenceValue = false;
        if (TextUtils.isEmpty(eventID) || TextUtils.isEmpty(preferenceType)) {
            return userPreferenceValue;
        }

        preferenceType = getUserSpecificSettingName(preferenceType);

        return getBooleanPreferenceForEvent(eventID, preferenceType);
    }

    public static void setBooleanPreferenceForEvent(String eventID, String preferenceType, boolean value) {
        if (TextUtils.isEmpty(eventID) || TextUtils.isEmpty(preferenceType)) {
            return;
        }

        SharedPreferences.Editor editor = getLocalEventPreferences(eventID).edit();
        editor.putBoolean(preferenceType, value);
        editor.apply();
    }

    public static boolean getBooleanPreferenceForEvent(String eventID, String preferenceType) {
        boolean preferenceValue = false;
        if (TextUtils.isEmpty(eventID) || TextUtils.isEmpty(preferenceType)) {
            return preferenceValue;
        }

        // A missing key and empty arguments both give false; use containBooleanPreferenceForEvent
        // to tell "unset" apart from "false".
        return getLocalEventPreferences(eventID).getBoolean(preferenceType, false);
    }

    public static boolean containBooleanPreferenceForEvent(String eventID, String preferenceType) {
        boolean containPreference = false;
        if (TextUtils.isEmpty(eventID) || TextUtils.isEmpty(preferenceType)) {
            return containPreference;
        }

        // contains() is true for a key of any stored type, not only booleans.
        return getLocalEventPreferences(eventID).contains(preferenceType);
    }

    private static String getUserSpecificSettingName(String overloadedPreferenceName) {
        // With no user instance the suffix is empty, so the plain preference name is used.
        String userOID = User.getInstance() != null ? User.getInstance().getOid() : "";

        return overloadedPreferenceName + userOID;
    }

    public static void deleteLocalSharedPreferenceForEvent(String eventOID) {
        SharedPreferences.Editor editor = getLocalEventPreferences(eventOID).edit();
        // clear() removes every key in the event's file, including its data center, timestamps and
        // user-specific flags.
        editor.clear();
        editor.apply();
    }

    // ---------------------------------------------------------------------
    //  Banner
    // ---------------------------------------------------------------------
    public static int getCurrentBannerIndexForEvent(String eventID) {
        return getLocalEventPreferences(eventID).getInt("currentBannerIndex", 0);
    }

    public static void setCurrentBannerIndexForEvent(String eventID, int index) {
        SharedPreferences.Editor editor = getLocalEventPreferences(eventID).edit();
        editor.putInt("currentBannerIndex", index);
        editor.apply();
    }

    // ---------------------------------------------------------------------
    //  Player keys
    // ---------------------------------------------------------------------
    public static void setPlayerKey(String key, byte[] value) {
        SharedPreferences.Editor editor = getLocalPreferences().edit();
        // Bytes are stored as Base64 text in the app-wide file, and getPlayerKey decodes with the
        // same flag. The key shares that file with every other app-wide entry, so its name must
        // not match any of them.
        String encodedValue = Base64.encodeToString(value, Base64.DEFAULT);
        editor.putString(key, encodedValue);
        editor.apply();
    }

    public static byte[] getPlayerKey(String key) {
        // null means no key has been stored under that name.
        String encodedValue = getLocalPreferences().getString(key, null);
        byte[] decodedValue = null;
        if (null != encodedValue) {
            decodedValue = Base64.decode(encodedValue, Base64.DEFAULT);
        }
        return decodedValue;
    }

    // ---------------------------------------------------------------------
    //  Debugging Preferences
    // ---------------------------------------------------------------------
    private final static String SYNC_NOTIFICATIONS_PREF_KEY = "syncNotifications";

    public static void enableSyncNotifications(String eventID, boolean value) {
        setBooleanPreferenceForEvent(eventID, SYNC_NOTIFICATIONS_PREF_KEY, value);
    }

    public static boolean areSyncNotificationsEnabled(String eventID) {
        return getBooleanPreferenceForEvent(eventID, SYNC_NOTIFICATIONS_PREF_KEY);
    }

    private final static String SYNC_LOGGING_PREF_KEY = "syncLogging";

    public static void enableSyncLogging(String eventID, boolean value) {
        setBooleanPreferenceForEvent(eventID, SYNC_LOGGING_PREF_KEY, value);
    }

    public static boolean isSyncLoggingEnabled(String eventID) {
        return getBooleanPreferenceForEvent(eventID, SYNC_LOGGING_PREF_KEY);
    }

    private final static String SYNC_ERROR_LOGGING_PREF_KEY = "syncErrorLogging";

    public static void enableSyncErrorLogging(String eventID, boolean value) {
        setBooleanPreferenceForEvent(eventID, SYNC_ERROR_LOGGING_PREF_KEY, value);
    }

    public static boolean isSyncErrorLoggingEnabled(String eventID) {
        return getBooleanPreferenceForEvent(eventID, SYNC_ERROR_LOGGING_PREF_KEY);
    }

    // ---------------------------------------------------------------------
    //  Event Detail
    // ---------------------------------------------------------------------
    public static boolean hasEventOpenedBefore(String eventID) {
        return getBooleanPreferenceForEvent(eventID, "hasEventOpenedBefore");
    }

    public static void setHasEventOpenedBefore(String eventID, boolean value) {
        setBooleanPreferenceForEvent(eventID, "hasEventOpenedBefore", value);
    }

    public static boolean isEventGuideFirstSyncComplete(String eventID) {
        // The stored key is spelled "Syn"; changing the spelling would make values stored earlier
        // unreadable.
        return getBooleanPreferenceForEvent(eventID, "isEventGuideFirstSynComplete");
    }

    public static void setEventGuideFirstSyncComplete(String eventID, boolean value) {
        setBooleanPreferenceForEvent(eventID, "isEventGuideFirstSynComplete", value);
    }

    // ---------------------------------------------------------------------
    //  Update Notifier
    // ---------------------------------------------------------------------
    public static String getAppReleaseVersion() {
        // "0.00" is returned when no release version has been stored.
        return getLocalPreferences().getString("appReleaseVersion", "0.00");
    }

    public static void setAppReleaseVersion(String s) {
        SharedPreferences.Editor editor = getLocalPreferences().edit();
        editor.putString("appReleaseVersion", s);
        editor.apply();
    }

    // ---------------------------------------------------------------------
    //  Multi-Datacenter Support
    // ---------------------------------------------------------------------
    public static String getSelectedAppDataCenter() {
        // With nothing stored, the default comes from HostProviderManager.
        return getLocalPreferences().getString("selectedAppDataCenter", HostProviderManager.getDefaultAppDataCenter());
    }

    public static void setSelectedAppDataCenter(String code) {
        SharedPreferences.Editor editor = getLocalPreferences().edit();
        editor.putString("selectedAppDataCenter", code);
        editor.apply();
        // After storing the code, the same code is passed to HostProviderManager, so the stored
        // choice and the manager's current data center are changed together.
        HostProviderManager.setCurrentDataCenter(code);
    }

    public static void toggleDataCenter() {
        String currentDataCenter = getSelectedAppDataCenter();

        // Only "us" and "eu" are switched; any other stored code is left as it is.
        if ("us".equals(currentDataCenter)) {
            setSelectedAppDataCenter("eu");
        } else if ("eu".equals(currentDataCenter)) {
            setSelectedAppDataCenter("us");
        }
    }

    public static String getEventDataCenter(String eventId) {
        if (TextUtils.isEmpty(eventId)) {
            return getSelectedAppDataCenter();
        }

        // An event with no stored center gets the app default, not the user's selected center. For
        // example, with "eu" selected and the default "us", the event returns "us".
        return getLocalEventPreferences(eventId).getString("eventDataCenter", HostProviderManager.getDefaultAppDataCenter());
    }

    public static void setEventDataCenter(String eventId, String code) {
        if (TextUtils.isEmpty(eventId)) {
            return;
        }
        SharedPreferences.Editor editor = getLocalEventPreferences(eventId).edit();
        editor.putString("eventDataCenter", code);
        editor.apply();
    }
}
