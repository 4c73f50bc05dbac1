/*
 * Describes one entity of the event database as a synced record: its table name, model class base
 * name and singular and plural display names. These are stored as columns of md_entities and read
 * back through the getters.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Metadata of one entity of the event database: its table, model class and display names.
 */
@DatabaseTable(tableName = "md_entities")
public class MdEntity extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The superclass's columns come first, so these four follow them in the map's insertion
        // order.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("db_table_name", String.class);
        map.put("model_class_base_name", String.class);
        map.put("singular_display_name", String.class);
        map.put("plural_display_name", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        // Returns null for a name that is not one of the columns.
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getDbTableName() {
        return getAsString("db_table_name");
    }

    public String getModelClassBaseName() {
        return getAsString("model_class_base_name");
    }

    public String getSingularDisplayName() {
        return getAsString("singular_display_name");
    }

    public String getPluralDisplayName() {
        return getAsString("plural_display_name");
    }
}
