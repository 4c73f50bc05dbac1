package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;
import com.google.common.io.CharStreams;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Settings by name: the app's bundled settings (assets/settings.json: features, data centers...), and the
 * settings saved in the app database (app_settings) or in the open event's database (event_settings).
 */
public class SettingsHelper {
    private static final String TAG = SettingsHelper.class.getSimpleName();
    private static JSONObject bundledSettings;

    /** A value of the bundled settings.json (JSONObject, JSONArray, String, Boolean...), or null. */
    public static Object settingJSONForName(String name) {
        return getBundledSettings().opt(name);
    }

    /** A setting saved in the app or event database, parsed as JSON (object or array), or null. */
    public static Object settingJSONForName(String name, DBContext.DBContextType context) {
        String value = context == DBContext.DBContextType.APP
                ? AppSetting.settingValueForName(name)
                : EventSetting.settingValueForName(name);
        if (value == null) {
            return null;
        }
        try {
            return new JSONTokener(value).nextValue();
        } catch (JSONException e) {
            CCLogger.warn(TAG, "settingJSONForName", "setting " + name + " is not JSON");
            return null;
        }
    }

    /** A value of the bundled settings.json as a string, or null. */
    public static String settingValueForName(String name) {
        Object value = settingJSONForName(name);
        return value == null ? null : value.toString();
    }

    public static void saveAppSettingValueForName(String value, String name) {
        AppSetting.saveSettingValueForName(value, name);
    }

    private static synchronized JSONObject getBundledSettings() {
        if (bundledSettings == null) {
            try (InputStream in = ApplicationDelegate.getContext().getAssets().open("settings.json")) {
                bundledSettings = new JSONObject(CharStreams.toString(new InputStreamReader(in, StandardCharsets.UTF_8)));
            } catch (IOException | JSONException e) {
                CCLogger.error(TAG, "getBundledSettings", "settings.json could not be read", e);
                bundledSettings = new JSONObject();
            }
        }
        return bundledSettings;
    }
}
