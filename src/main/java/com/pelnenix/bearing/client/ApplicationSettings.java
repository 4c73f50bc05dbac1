/*
 * Answers whether a feature flag is on: a debug override decides when DebugApplicationSettings
 * says the feature is overridable, and otherwise the "features" object of the settings decides.
 */
package com.pelnenix.bearing.client;

import com.pelnenix.bearing.client.model.SettingsHelper;

import org.json.JSONObject;

/** The app's feature flags: configured in settings.json ("features"), overridable from the diagnostics screen. */
public class ApplicationSettings {

    public static boolean isFeatureEnabled(String featureName) {
        if (DebugApplicationSettings.isOverridable(featureName)) {
            return DebugApplicationSettings.isOverriddenFeatureEnabled(featureName);
        }
        return isConfiguredFeatureEnabled(featureName);
    }

    public static boolean isConfiguredFeatureEnabled(String featureName) {
        Object features = SettingsHelper.settingJSONForName("features");
        // The answer is false when "features" is missing or not a JSON object, or when it lacks
        // the key.
        return features instanceof JSONObject && ((JSONObject) features).optBoolean(featureName, false);
    }
}
