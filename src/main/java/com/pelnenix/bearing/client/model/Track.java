/*
 * Maps table "tracks", adding a name, a display color and a sort index to the parent's properties.
 * Names and types are declared in one ordered map, and the two other property lookups derive from
 * it; getters return the stored name and color.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A track of the event's sessions, with the color it is shown in.
 */
@DatabaseTable(tableName = "tracks")
public class Track extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Added after the parent's entries; re-putting an existing key would keep that key's
        // original position.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("color", String.class);
        map.put("sort_index", Integer.class);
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

    public String getColor() {
        // Returned exactly as stored; no parsing or check of the color's form happens here.
        return getAsString("color");
    }
}
