/*
 * Lists the fixed values that tracked parameters take, grouped by name prefix. Each constant
 * carries the lowercase wire string that toString returns, and that string is what a
 * TrackedParameterMap stores.
 */
package com.pelnenix.util.analytics;

/**
 * Fixed values of tracked parameters. {@link #toString()} gives the wire value.
 */
public enum TrackedParameterValue {
    EVENT_ACTION_OPEN("open"),
    EVENT_ACTION_DOWNLOAD("download"),
    EVENT_ACTION_DELETE("delete"),
    EVENT_ACTION_CANCEL("cancel"),
    ALERT_POLL("poll"),
    ALERT_SURVEY("survey"),
    ALERT_TAPPED_ACTION("tapped"),
    ALERT_DISMISSED_ACTION("dismissed"),
    /**
     * Shares the wire value "dismissed" with ALERT_DISMISSED_ACTION, so once the value is stored
     * as a string, the two cannot be told apart.
     */
    PROFILE_DISMISSED_ACTION("dismissed"),
    ALL_PROFILE_TYPE("all"),
    LOGIN_PROMPT("login_prompt"),
    AUTH_ACTION_LOGOUT("logout"),
    EVENT_REMINDER_SET_ACTION_CREATED("created"),
    EVENT_REMINDER_SET_ACTION_REMOVED("removed"),
    EVENT_SCHEDULE_ITEM_REASON_EXPIRED("expired"),
    EVENT_SCHEDULE_ITEM_REASON_GENERIC("generic"),
    EVENT_SOCIAL_ACTION_SHARE("share"),
    SOCIAL_SHARE_PHOTO("photo"),
    QR_SCAN_TYPE_MECARD("mecard"),
    QR_SCAN_TYPE_NXURL("nx_url"),
    QR_SCAN_TYPE_WEB("web"),
    QR_SCAN_TYPE_UNRECOGNIZED("unrecognized");

    private final String value;

    TrackedParameterValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
