package com.pelnenix.bearing.client.eventguide.sync;

import com.pelnenix.bearing.client.model.UserGroup;

/**
 * The user's groups in the selected event, as {@link SynchronizationClient} checks them after the groups changed.
 */
final class GroupDatastore {
    private static final GroupDatastore datastore = new GroupDatastore();

    static GroupDatastore getDatastore() {
        return datastore;
    }

    /** @return whether the event database knows groups of the user (any, or only restricted ones: not kept apart here) */
    boolean metadataForGroupsExistWithGroupType(boolean restrictedOnly) {
        return UserGroup.getGroupOidsCountFromDb() > 0;
    }
}
