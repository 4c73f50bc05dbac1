package com.pelnenix.bearing.client.global.service;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SettingsHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static. init, resetDataCenterToDefault and setCurrentDataCenter are synchronized,
 * but the getters are not.
 */
public class HostProviderManager {
    private static HashMap<String, HostProvider> providersMap;
    private static String currentDataCenter;
    private static String defaultAppDataCenter;

    /**
     * Parses the datacenters JSONObject and maintains a map of HostProviders keyed by the precedence datacenters ids
     */
    public static synchronized void init() {
        providersMap = new HashMap<String, HostProvider>();

        // attempt to get our precedence array of dataCenters, fallback to older version
        JSONArray precedence = null;

        try {
            // Only UnsatisfiedLinkError is caught here. A null precedence, whether missing or
            // caught, falls through to the legacy us/eu providers.
            precedence = (JSONArray) SettingsHelper.settingJSONForName("precedence");
        } catch (UnsatisfiedLinkError ule) {
            // Not found exception for datacenters array - leave null
        }

        if(precedence != null) {

            final int precedenceSize = precedence.length();

            // An empty precedence array leaves the map empty and the cached default unchanged, so
            // getProvider then returns null.
            if (precedenceSize > 0) {
                for (int index = 0; index < precedenceSize; index++) {
                    String dataCenter = precedence.optString(index);

                    // cache app center
                    if (index == 0) {
                        // The first precedence entry is the app default.
                        defaultAppDataCenter = dataCenter;
                    }

                    // Each precedence name is both the settings key for that datacenter's JSON and
                    // the key in providersMap.
                    JSONObject dataCenterJSON = (JSONObject) SettingsHelper.settingJSONForName(dataCenter);

                    HostProvider newProvider;

                    // non-null if the datacenter is defined in settings.json
                    if(dataCenterJSON != null) {
                        newProvider = new DynamicHostProvider(dataCenterJSON);
                    } else { // otherwise use the static hosts
                        newProvider = new StaticHostProvider();
                    }

                    providersMap.put(dataCenter, newProvider);
                }
            }
        } else {
            // legacy - default to US and EU
            defaultAppDataCenter = "us";
            providersMap.put("us", new StaticHostProvider());
            providersMap.put("eu", new StaticHostProvider());
        }

        // cache currently selected Datacenter
        currentDataCenter = PreferencesHelper.getSelectedAppDataCenter();
    }

    /**
     * @return current host provider. if host provider is not already initialized, initializes them, then returns the list of hosts for the current server
     */
    public static HostProvider getProvider() {
        // Lazily built on first use, and again after appDatabaseMigrationOccurred clears the map.
        if (providersMap == null) {
            init();
        }

        // The reset only assigns a value when the feature is enabled, so currentDataCenter can
        // still be null after this call.
        if (currentDataCenter == null) {
            resetDataCenterToDefault();
        }

        // Null when the current datacenter is null or has no provider in the map.
        return providersMap.get(currentDataCenter);
    }

    public static String getDefaultAppDataCenter() {
        // A cached value wins, whether it was set by init or by an earlier call.
        if(!TextUtils.isEmpty(defaultAppDataCenter)) {
            return defaultAppDataCenter;
        }

        // attempt to find the default dataCenter if one isn't cached, from precedence jsonarray in settings.json
        JSONArray precedence = (JSONArray) SettingsHelper.settingJSONForName("precedence");

        if (precedence != null) {
            final int precedenceSize = precedence.length();
            if (precedenceSize > 0) {
                // The first entry is cached, so later calls return it without reading settings
                // again.
                defaultAppDataCenter = precedence.optString(0);
                return defaultAppDataCenter;
            }
        }

        // If settings.json has no usable precedence, default to "us"
        defaultAppDataCenter = "us";
        return defaultAppDataCenter;
    }

    public static String getCurrentDataCenter() {
        return currentDataCenter;
    }


    /**
     * Reset the datacenter to be the default datacenter choice for this app
     */
    public static synchronized void resetDataCenterToDefault() {
        // When the feature is disabled, this method changes nothing.
        if (HostProviderManager.isEnabled()) {
            // Select our default as event according to db if available
            Event event = Event.getSelectedEvent();

            // With no selected event, or one with an empty oid, the app-wide selection is used.
            // Otherwise the event's own datacenter is used.
            if (event == null || TextUtils.isEmpty(event.getOid())) {
                // set to default
                currentDataCenter = PreferencesHelper.getSelectedAppDataCenter();
            } else {
                // try to get datacenter
                currentDataCenter = PreferencesHelper.getEventDataCenter(event.getOid());
            }
        }
    }

    /**
     * Null out our providers map, this will trigger a reload on the provider at the next call to getProvider()
     */
    public static synchronized void appDatabaseMigrationOccurred() {
        // Only the providers are dropped. The cached current and default datacenters keep their
        // values.
        providersMap = null;
    }

    /**
     * Directly set the currently selected datacenter
     *
     * @param dataCenter
     */
    public synchronized static void setCurrentDataCenter(String dataCenter) {
        // The value is not checked against providersMap, so getProvider returns null for an
        // unknown name.
        currentDataCenter = dataCenter;
    }

    /**
     * See if this app has enabled the data center feature
     *
     * @return true if enabled, false otherwise
     */
    public static boolean isEnabled() {
        return ApplicationSettings.isFeatureEnabled("data_center_switch");
    }
}
