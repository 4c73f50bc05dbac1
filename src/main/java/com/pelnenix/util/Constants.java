package com.pelnenix.util;

import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.UserProfile;

/**
 * Model classes of the app database's tables ("app_settings", "events", "users").
 */
public class Constants {
    public static final Class<AppSetting> CLASS_APP_SETTINGS = AppSetting.class;
    public static final Class<Event> CLASS_EVENTS = Event.class;
    public static final Class<UserProfile> CLASS_USER_PROFILES = UserProfile.class;
}
