package com.pelnenix.bearing.client.eventguide.sync;

/**
 * The tables whose changes make {@link SynchronizationClient} refresh what it keeps in memory about them (see its
 * notifyTablesChanged). The event databases of this app have none of them, so a sync reports none of them changed.
 */
enum CategoryTypeMemo {
    images, groups, audiences, event_info, search_tags, agenda_items_tags;

    static boolean isMemo(String tableName) {
        for (CategoryTypeMemo memo : values()) {
            if (memo.name().equals(tableName)) {
                return true;
            }
        }
        return false;
    }
}
