/*
 * Holds in-memory debug overrides for the features named in debugFeatureNames. They are loaded
 * once by a static initializer from a preferences file keyed by the app oid. Each flag starts from
 * its saved value and falls back to the feature's configured setting in ApplicationSettings.
 * overrideFlags decides whether isOverridable reports a feature as overridable. Changes made
 * through setOverrideFlags and overrideFeatureFlag stay in memory until save writes them back.
 */
package com.pelnenix.bearing.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DebugApplicationSettings {
    private static HashMap<String, Boolean> debugFlags = new HashMap<>();
    public static List<String> debugFeatureNames = new ArrayList<>();
    public static final SharedPreferences SHARED_PREFERENCES;
    private static Boolean overrideFlags;

    static {
        debugFeatureNames.add("updated_schedule_format");
        debugFeatureNames.add("custom_attendee_fields");
        debugFeatureNames.add("login_update");
        debugFeatureNames.add("game");
        debugFeatureNames.add("diagnostic_tool");
        debugFeatureNames.add("login_inactivity_timeout");
        debugFeatureNames.add("live_qa");
        debugFeatureNames.add("version_checker");
        debugFeatureNames.add("schedule_icons");
        debugFeatureNames.add("activity_feed_comments");
        debugFeatureNames.add("activity_feed_flagging");
        debugFeatureNames.add("session_rules");
        debugFeatureNames.add("sponsorship");
        debugFeatureNames.add("limited_content_client_apps");
        debugFeatureNames.add("travel_data");
        debugFeatureNames.add("session_capacity");
        debugFeatureNames.add("attendee_set_up");
        debugFeatureNames.add("appt_integ_accept_decline");
        debugFeatureNames.add("attendee_profile");
        debugFeatureNames.add("ext_appts_option");
        debugFeatureNames.add("new_attendee_experience");
        debugFeatureNames.add("attendee_directory_privacy_client");
        debugFeatureNames.add("core_analytics_integration");
        debugFeatureNames.add("data_center_switch");
        debugFeatureNames.add("access_token_expiration");
        debugFeatureNames.add("custom_terms_and_conditions");
        debugFeatureNames.add("core_appt_detail_view");
        debugFeatureNames.add("secure_login_flow");
        debugFeatureNames.add("polling_visibility");

        // The preferences have to be loaded after the names are listed and before the loop below,
        // which reads each name from them.
        SHARED_PREFERENCES = getSharedPrefs();

        for (String featureName : debugFeatureNames) {
            // If "game" has never been saved, its flag starts as
            // ApplicationSettings.isConfiguredFeatureEnabled("game"); once a value is saved, that
            // stored value is used instead.
            debugFlags.put(featureName, SHARED_PREFERENCES.getBoolean(featureName, ApplicationSettings.isConfiguredFeatureEnabled(featureName)));
        }

        overrideFlags = SHARED_PREFERENCES.getBoolean("overrideFlags", false);
    }

    public static void setOverrideFlags(boolean isOverride) {
        overrideFlags = isOverride;
    }

    public static boolean getOverrideFlags() {
        return overrideFlags;
    }

    public static boolean isOverridable(String featureName) {
        // Both conditions must hold, so a name outside the list is not overridable even when
        // overrides are switched on.
        return overrideFlags && debugFeatureNames.contains(featureName);
    }

    public static void overrideFeatureFlag(String featureName, boolean isEnabled) {
        // Any name is accepted, but save writes only the listed names, so an override for any
        // other name is lost on restart.
        debugFlags.put(featureName, isEnabled);
    }

    public static boolean isOverriddenFeatureEnabled(String featureName) {
        Boolean flag = debugFlags.get(featureName);
        // A name that was never loaded or overridden reads as disabled.
        return flag != null ? flag : false;
    }

    private static SharedPreferences getSharedPrefs() {
        String oid = ApplicationDelegate.getAppOid();
        // The file name includes the app oid, so each app keeps its own set of debug flags.
        return ApplicationDelegate.getContext().getSharedPreferences(String.format("pelnenix_app_preferences_%s", oid), Context.MODE_PRIVATE);
    }

    public static void save() {
        SharedPreferences.Editor editor = SHARED_PREFERENCES.edit();

        editor.putBoolean("overrideFlags", overrideFlags);

        for (String featureName : debugFeatureNames) {
            editor.putBoolean(featureName, isOverriddenFeatureEnabled(featureName));
        }

        // apply() writes the preferences to disk in the background; the in-memory values are
        // already current when it returns.
        editor.apply();
    }
}
