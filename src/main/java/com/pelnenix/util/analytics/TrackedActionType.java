/*
 * Maps each tracked action to a fixed snake-case string kept in a final field and returned by
 * toString. Wherever a constant is turned into a string, it yields that wire string rather than
 * its Java name.
 */
package com.pelnenix.util.analytics;

/**
 * The kinds of user/app actions the analytics engine records. {@link #toString()} gives the wire value.
 */
public enum TrackedActionType {
    EVENT_PAGE_VIEWED("event_page_viewed"),
    EVENT_DIRECTORY_ACTION("event_directory_action"),
    EVENT_DOWNLOADED("event_downloaded"),
    EVENT_REMOVED("event_removed"),
    EVENT_BOOKMARK_CREATED("event_bookmark_created"),
    EVENT_MESSAGE_BLOCKED("event_message_blocked"),
    EVENT_MESSAGE_SENT("event_message_sent"),
    EVENT_PHOTO_TAKEN("event_photo_taken"),
    EVENT_SOCIAL_ACTION("event_social_action"),
    EVENT_EXTERNAL_LINK_VIEWED("event_external_link_viewed"),
    EVENT_ATTACHMENT_VIEWED("event_attachment_viewed"),
    EVENT_LAUNCH_ITEM_SELECTED("event_launch_item_selected"),
    EVENT_LOCATION_NAVIGATED("event_location_navigated"),
    EVENT_FILTER_APPLIED("event_filter_applied"),
    EVENT_REMINDER_SET("event_reminder_set"),
    EVENT_ALERT_ACTION("event_alert_action"),
    EVENT_SURVEY_ACTION("event_survey_action"),
    EVENT_APPOINTMENT_ACTION("event_appointment_action"),
    EVENT_SESSION_ENROLLMENT_ERROR("event_session_enrollment_error"),
    PROFILE_ACTION("profile_action"),
    AUTH_ACTION("auth_action"),
    QR_SCAN("qr_scan"),
    APP_STARTED("app_started"),
    DOWN_SYNC("down_sync");

    private final String value;

    TrackedActionType(String value) {
        this.value = value;
    }

    /**
     * Overriding toString leaves name() and valueOf() working on the constant names.
     * EVENT_PAGE_VIEWED.toString() gives "event_page_viewed", but valueOf("event_page_viewed")
     * finds no constant.
     */
    @Override
    public String toString() {
        return value;
    }
}
