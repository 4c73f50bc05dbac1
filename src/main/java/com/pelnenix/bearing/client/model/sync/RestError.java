/*
 * Holds an error that the sync resource returns in place of data. It declares a code and a message
 * on top of the parent's properties and prints both in toString for logging.
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * An error the sync resource answers with instead of data: {"rest_error": {"code", "message"}}.
 */
public class RestError extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Both fields are strings, so a numeric code from the server is read as text.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("code", String.class);
        map.put("message", String.class);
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

    @Override
    public String toString() {
        // The output has the form "RestError <code>: <message>", built from whatever getAsString
        // yields for each key.
        return "RestError " + getAsString("code") + ": " + getAsString("message");
    }
}
