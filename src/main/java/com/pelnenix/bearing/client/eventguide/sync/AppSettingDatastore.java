package com.pelnenix.bearing.client.eventguide.sync;

/**
 * The app's settings as {@link SynchronizationClient} reads them after a sync.
 */
final class AppSettingDatastore {
    private static final AppSettingDatastore datastore = new AppSettingDatastore();

    static AppSettingDatastore getDatastore() {
        return datastore;
    }

    App getAppSettings() {
        return App.load();
    }
}
