package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;

/**
 * The app as {@link SynchronizationClient} sees it after a sync: its oid, its event, and the source of the image it
 * shows (kept in the app settings).
 */
final class App {
    /** The type of the search tag that holds the app's primary image source. */
    static final int ONE_SEARCH_TAG_APPS_PRIMARY = 1;
    private static final String IMAGE_SOURCE = "image_source";
    private int imageSourceInt;

    String getEventId() {
        return Event.getSelectedEventOid();
    }

    String getAppId() {
        return ApplicationDelegate.getAppOid();
    }

    int getImageSourceInt() {
        return imageSourceInt;
    }

    void setImageSourceInt(int imageSourceInt) {
        this.imageSourceInt = imageSourceInt;
    }

    void persist() {
        AppSetting.saveSettingValueForName(String.valueOf(imageSourceInt), IMAGE_SOURCE);
    }

    static App load() {
        App app = new App();
        try {
            app.imageSourceInt = Integer.parseInt(String.valueOf(AppSetting.settingValueForName(IMAGE_SOURCE)));
        } catch (NumberFormatException e) {
            app.imageSourceInt = 0;
        }
        return app;
    }
}
