/*
 * Stores the user's rating of one entity, keyed by the entity's table name and record oid. Lookup
 * and creation both pass the table name through EntityMetadata.baseTableNameFor, so the same
 * entity maps to one row. The aggregate mapping renames the server's entity_oid and entity_type to
 * these columns, and after deserialization the stored type is turned into a table name. Upload
 * goes through getSyncable, and onSyncSuccess adopts the oid the server returns.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * The user's rating (1..5) of an entity; sent up to the server and synced back in the user aggregate ("ratings").
 */
@DatabaseTable(tableName = "ratings")
public class Rating extends SyncObject implements AggregateMappable, IUpSyncable {

    /**
     * Pairs of JSON key and column name; getMappingFrom returns the same pairs for every mapping
     * key.
     */
    private static final String[][] JSON_TO_COLUMN = {
            {"entity_oid", "entity_record_oid"},
            {"entity_type", "entity_table_name"}
    };

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("rating", Integer.class);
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

    public static Rating createRatingWithTableNameAndEntityOid(String tableName, String entityOid) {
        // Reuses any existing rating for the entity, so rating again updates that row instead of
        // adding a second; only a new rating gets its key columns set here.
        Rating rating = findRatingWithTableNameAndEntityOid(tableName, entityOid);
        if (rating == null) {
            rating = new Rating();
            rating.put("entity_table_name", EntityMetadata.baseTableNameFor(tableName));
            rating.put("entity_record_oid", entityOid);
        }
        return rating;
    }

    public static Rating findRatingWithTableNameAndEntityOid(String tableName, String entityOid) {
        // A missing table name or oid skips the query and yields null.
        if (tableName == null || entityOid == null) {
            return null;
        }
        return findFirstByCriteria(Rating.class, "entity_table_name = ? AND entity_record_oid = ?",
                EntityMetadata.baseTableNameFor(tableName), entityOid);
    }

    public Integer getRating() {
        return getAsInteger("rating");
    }

    public void setRating(Integer rating) {
        put("rating", rating);
    }

    @Override
    public String[][] getMappingFrom(String mappingKey) {
        return JSON_TO_COLUMN;
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject json, String mappingKey) {
        // By the mapping above, entity_table_name holds the JSON's entity_type here;
        // tableNameForClassName converts it to a table name, and when that yields null the raw
        // value is kept.
        String tableName = EntityMetadata.tableNameForClassName(getAsString("entity_table_name"));
        if (tableName != null) {
            put("entity_table_name", tableName);
        }
    }

    @Override
    public JSONObject getSyncable() {
        // Serializes with the mapping key "rating", the same key under which onSyncSuccess looks
        // for the returned model.
        return AggregateDeserializer.toJSON(this, "rating");
    }

    @Override
    public void onSyncSuccess(Object responseObject) {
        if (responseObject instanceof JSONObject) {
            JSONObject model = ((JSONObject) responseObject).optJSONObject("rating");
            // Only a response holding a "rating" object with a non-null oid changes the record;
            // any other response leaves the local oid as it is.
            if (model != null && !model.isNull("oid")) {
                updateWithNewOid(model.optString("oid"));
            }
        }
    }
}
