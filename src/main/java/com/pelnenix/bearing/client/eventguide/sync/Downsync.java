package com.pelnenix.bearing.client.eventguide.sync;

/**
 * What {@link SynchronizationClient} asks the changed tables and tells the app after a sync.
 */
final class Downsync {
    /** The rows open to everyone: those of no group restriction. */
    static final String DATA_BELONGS_TO_OPEN_GROUP_COMPOSITE_SELECTION =
            "oid NOT IN (SELECT entity_record_oid FROM group_restrictions)";
    /** Broadcast when the groups (or the attendees of them) changed. */
    static final String GROUPS_OR_ATTENDEES_CHANGED = "com.pelnenix.groupsOrAttendeesChanged";
    /** Features the search tags shown (not hidden), the priority and major category tags aside. */
    static final String UPDATE_TAGS_IS_FEATURED_STRING =
            "UPDATE search_tags SET featured = (is_hidden = 0 AND tag_name <> 'priority' AND tag_name <> 'major_category')";

    private Downsync() {
    }
}
