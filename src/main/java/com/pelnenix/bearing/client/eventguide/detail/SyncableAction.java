/*
 * Lists actions that may prompt a login, and maps SCHEDULE, RATING and BOOKMARK to a sync key
 * string. getSyncKey returns null for every other constant, so callers must check for null. The
 * boolean given to each constant does not affect getSyncKey; SCHEDULE has a key although its flag
 * is false.
 */
package com.pelnenix.bearing.client.eventguide.detail;

/**
 * Represents an action which can be synced when performed not logged in.
 */
public enum SyncableAction {

    CHECK_IN(false),
    BOOKMARK(true),
    RATING(true),
    SCHEDULE(false),
    APPOINTMENT(false),
    PHOTO(false),
    SHARE_CONTACT(false),
    EXPORT(false),
    NOTE(false),
    ONE_TAP(false),
    SEND_MESSAGE(false),
    LIKE(false),
    FLAG(false),
    ACTIVITY_FEED(false),
    SHARE_TO_COMPASS_ITEM(false);

    // The flag is accepted but not stored.
    SyncableAction(boolean syncable) {}

    public String getSyncKey() {
        switch (this) {
            case SCHEDULE:
                return "loginToSyncSchedule";
            case RATING:
                return "loginToSyncRatings";
            case BOOKMARK:
                return "loginToSyncBookmarks";
            case CHECK_IN:
            case APPOINTMENT:
            case PHOTO:
            case SHARE_CONTACT:
            case EXPORT:
            case NOTE:
            case ONE_TAP:
            case SEND_MESSAGE:
            case LIKE:
            case FLAG:
            // Also catches ACTIVITY_FEED and SHARE_TO_COMPASS_ITEM, which have no case of their
            // own.
            default:
                return null;
        }
    }
}
