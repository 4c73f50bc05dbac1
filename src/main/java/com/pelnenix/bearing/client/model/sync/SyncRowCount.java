/*
 * Holds the per-table summary that the sync resource sends for the event database. It declares the
 * three change counts and two URLs on top of the parent's properties, has a getter for each, and
 * totalSyncCount adds the counts to size the work for that table.
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * What changed in one table of the event database since the last sync, as the sync resource tells it:
 * {"sync_row_count": {"table_name", "new_count", "updated_count", "deleted_count", "changes_url", "deletions_url"}}.
 */
public class SyncRowCount extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Insertion order is kept, so these six follow the parent's properties in the listed
        // order.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("table_name", String.class);
        map.put("new_count", Integer.class);
        map.put("updated_count", Integer.class);
        map.put("deleted_count", Integer.class);
        map.put("changes_url", String.class);
        map.put("deletions_url", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getTableName() {
        return getAsString("table_name");
    }

    public Integer getNewCount() {
        // Read through getAsIntPrimitive and returned boxed; the same applies to the other two
        // counts.
        return getAsIntPrimitive("new_count");
    }

    public Integer getUpdatedCount() {
        return getAsIntPrimitive("updated_count");
    }

    public Integer getDeletedCount() {
        return getAsIntPrimitive("deleted_count");
    }

    /**
     * Where this table's changed rows are fetched, while getDeletionsUrl gives where its deleted
     * rows are fetched.
     */
    public String getChangesUrl() {
        return getAsString("changes_url");
    }

    public String getDeletionsUrl() {
        return getAsString("deletions_url");
    }

    /**
     * @return new, updated and deleted rows together
     */
    public int totalSyncCount() {
        // The three counts are unboxed and added: 3 new, 2 updated and 1 deleted give 6.
        return getNewCount() + getUpdatedCount() + getDeletedCount();
    }
}
