package com.pelnenix.bearing.client.eventguide.sync.usersync;

import org.json.JSONObject;

/**
 * A model the user aggregate sync reads from and writes to the server's JSON (see {@link AggregateDeserializer}).
 */
public interface AggregateMappable {
    /**
     * @return pairs {json name, column name} where the server's names differ from the model's columns
     */
    String[][] getMappingFrom(String objectName);

    /** Called after the JSON's values were set, for what the plain mapping can't do. */
    void appendExtraDeserializedValues(JSONObject json, String objectName);
}
