/*
 * Converts SyncObject models to and from JSON envelopes that hold one nested object under an
 * underscored object name, renaming keys through the two-column table that each AggregateMappable
 * supplies. toJSON reads that table in the COLUMN direction to turn property names into JSON keys.
 * fromJSON finds the nested object and hands it to fromPropertyJSON, which builds the model
 * reflectively and maps each JSON key to a column name before setting its value. A property that
 * cannot be set is logged and skipped, while failing to build the object at all yields null.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AggregateDeserializer
{
    private static final String TAG = "AggregateDeserializer";
    /**
     * COLUMN looks up by a row's second entry to get its first, and JSON looks up by the first
     * entry to get the second; for a row {"a","b"}, toJSON writes property "b" as key "a", and
     * fromPropertyJSON reads key "a" into column "b".
     */
    public enum MappingType { JSON, COLUMN }

    public static JSONObject toJSON(AggregateMappable objectToSerialize, String objectName)
    {
        HashMap<String, String> mapping = getMappingFrom(MappingType.COLUMN, objectName, objectToSerialize);
        SyncObject syncObject = (SyncObject) objectToSerialize;
        try{
            JSONObject jsonObject = new JSONObject();
            for(String name : syncObject.propertyNames()){
                // Properties with no mapping row keep their own name, and every value is written
                // through getAsString, so numbers and dates come out as strings.
                jsonObject.put(mapping.containsKey(name) ? mapping.get(name) : name, syncObject.getAsString(name));
            }
            JSONObject result = new JSONObject();
            // The flat object is nested under the underscored object name, giving the same
            // envelope shape that fromJSON reads.
            result.put(JSONStringUtility.underscoreString(objectName), jsonObject);
            return result;
        }catch (JSONException error){
            CCLogger.error(TAG, "toJSON", String.format("Error [objetToSerialize=%s, objectName=%s]. Error message = %s", objectToSerialize, objectName, error.getLocalizedMessage()), error);
            return null;
        }
    }

    /**
     * Only the first key whose value is a JSONObject is used, and that key becomes the object name
     * for the mapping lookup; other keys in the envelope are ignored.
     */
    public static Object fromJSON( Class<? extends SyncObject> clazz, JSONObject jsonObject)
    {
        String propertyObjectKey = null;
        JSONObject propertyObject = null;
        if(jsonObject != null && !JSONObject.NULL.equals(jsonObject)){
            Iterator jsonObjectKeys = jsonObject.keys();
            while(jsonObjectKeys.hasNext()){
                propertyObjectKey = (String) jsonObjectKeys.next();
                try{
                    propertyObject = jsonObject.getJSONObject(propertyObjectKey);
                    break;
                }catch(JSONException e) { /* keep looking */ }

            }
            // If no key held an object, propertyObject stays null and fromPropertyJSON returns
            // null.
            return fromPropertyJSON(clazz, propertyObjectKey, propertyObject);
        }else{
            return null;
        }
    }

    public static Object fromPropertyJSON( Class<? extends SyncObject> clazz, String objectName, JSONObject jsonObject)
    {
        if(jsonObject != null && !JSONObject.NULL.equals(jsonObject)){
            try {

                // newInstance needs an accessible no-argument constructor; otherwise one of the
                // catches below logs the error and the method returns null.
                Object object = clazz.newInstance();
                if( object instanceof AggregateMappable ){
                    AggregateMappable jsonDeserializable = (AggregateMappable) object;
                    HashMap<String, String> mapping = getMappingFrom(MappingType.JSON, objectName, jsonDeserializable);

                    Iterator jsonObjectKeys = jsonObject.keys();
                    while(jsonObjectKeys.hasNext()){
                        Object rawValue = null;
                        Object value = null;
                        String rawColumnName = (String) jsonObjectKeys.next();
                        // A key with no mapping row is used as the column name itself.
                        String columnName = (mapping != null ? mapping.get(rawColumnName) : null);
                        if( columnName == null )
                            columnName = rawColumnName;
                        // propertyName appears only in the failure log below.
                        String propertyName = JSONStringUtility.camelizeString(columnName);
                        try{
                            rawValue = jsonObject.get(rawColumnName);
                            value = ObjectJSONSerializer.deserializeJSONObject(rawValue);
                            // Some models use a character or integer field for entity_type and we need it to be a
                            // String when represented as an EntityMetadata string key.
                            if(rawColumnName.equals("entity_type") && clazz.equals(Bookmark.class) && value instanceof String)
                                value = EntityMetadata.tableNameForClassName((String)value);
                            // The value is assigned by column name, so the camelized property name
                            // plays no part in setting it.
                            ObjectJSONSerializer.setValueForObjectWithColumnName(object, value, columnName);
                        }catch(Exception e){
                            // A bad value fails only its own key: the loop goes on to the
                            // remaining keys, so the result can be partly filled.
                            Class valueClass = value != null ? value.getClass() : null;
                            CCLogger.error( TAG, "fromJSON", "Couldn't set property " + clazz.getName() + "." + propertyName + " with value (" + valueClass + ") " + rawValue + " ... moving on ...");
                        }
                    }
                    // This runs after every key has been handled, so the hook sees the fully
                    // populated object together with the raw JSON.
                    jsonDeserializable.appendExtraDeserializedValues( jsonObject, objectName);
                }else{
                    CCLogger.error( TAG, "fromJSON: method not supported for class=" + clazz );
                    return null;
                }
                return object;
            } catch (InstantiationException e) {
                CCLogger.error( TAG, "fromJSON", "failed to instantiate class=" + clazz, e);
            } catch (IllegalAccessException e) {
                CCLogger.error( TAG, "fromJSON", "illegal access on class=" + clazz, e);
            }

            return null;
        }
        return null;
    }

    /**
     * Builds a lookup table from the mappable's rows in the chosen direction; each row needs at
     * least two entries, and a later row with the same key replaces an earlier one.
     */
    public static HashMap<String, String> getMappingFrom(MappingType mappingTo, String objectName, AggregateMappable mappable)
    {
        String[][] mapping = mappable.getMappingFrom(objectName);
        HashMap<String, String> result = new HashMap<String, String>();
        for(String[] element : mapping){
            int i = 1;
            int j = 0;
            if(mappingTo == MappingType.JSON){
                i = 0;
                j = 1;
            }
            result.put(element[i], element[j]);
        }
        return result;
    }

}
