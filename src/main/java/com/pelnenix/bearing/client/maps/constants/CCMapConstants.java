package com.pelnenix.bearing.client.maps.constants;

/**
 * Names shared by the map screens and their marker management.
 */
public interface CCMapConstants {

    /** Which markers the map shows besides its persistent (primary) locations. */
    enum MapFilterMode {
        /** the persistent locations only */
        NONE,
        /** all locations of the map */
        ALL,
        /** locations of the user's bookmarks */
        BOOKMARKS,
        /** locations of the user's reminders */
        REMINDERS
    }
}
