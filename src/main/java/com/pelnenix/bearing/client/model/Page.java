/*
 * Models one row of the "pages" table: a name and a description on top of the inherited SyncObject
 * columns. Both are read back by key through getAsString.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A page of information of the event.
 */
@DatabaseTable(tableName = "pages")
public class Page extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The inherited columns come first, then name and description in that order.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("description", String.class);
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

    public String getName() {
        return getAsString("name");
    }

    public String getDescription() {
        return getAsString("description");
    }
}
