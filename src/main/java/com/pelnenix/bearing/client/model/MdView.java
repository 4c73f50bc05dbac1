/*
 * Describes one view of the event database as a row of "md_views": its view name and the entity
 * table it shows. The columns are added after SyncObject's own, and the two getters read them back
 * by the same keys.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Metadata of a view of the event database: which entity table it shows.
 */
@DatabaseTable(tableName = "md_views")
public class MdView extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The parent's columns come first, so these two extend them rather than replace them.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("view_name", String.class);
        map.put("entity_table_name", String.class);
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

    public String getViewName() {
        return getAsString("view_name");
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }
}
