package com.pelnenix.bearing.client.model;

import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.JSONStringUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps models to and from JSON in the server's element form: {"schedule_item": {"oid": ..., "name": ...}}.
 * The element name is the model class name, underscored.
 */
public class ObjectJSONSerializer {
    /**
     * @return the element name of the model class: ScheduleItem is "schedule_item"
     */
    public static String getJSONElementNameForClass(Class<?> clazz) {
        return JSONStringUtility.underscoreString(clazz.getSimpleName());
    }

    /**
     * @return the model's properties as JSON, wrapped in its element name if asked
     */
    public static String serializeJSONObject(SyncObject object, boolean withElementName) throws JSONException {
        JSONObject properties = new JSONObject();
        for (String name : object.propertyNames()) {
            Object value = object.get(name);
            properties.put(name, value == null ? JSONObject.NULL : value);
        }
        if (!withElementName) {
            return properties.toString();
        }
        JSONObject result = new JSONObject();
        result.put(getJSONElementNameForClass(object.getClass()), properties);
        return result.toString();
    }

    /**
     * Turns JSON into models and plain values: an array into a List of its deserialized items, an object with one
     * key naming a model class into that model, any other object into itself, JSONObject.NULL into null.
     */
    public static Object deserializeJSONObject(Object value) throws InstantiationException, IllegalAccessException, JSONException {
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>(array.length());
            for (int i = 0; i < array.length(); i++) {
                list.add(deserializeJSONObject(array.get(i)));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            if (json.length() == 1) {
                String elementName = json.keys().next();
                Object properties = json.get(elementName);
                Class<? extends SyncObject> clazz = properties instanceof JSONObject
                        ? ClassUtility.classWithRelativeString(JSONStringUtility.stringToClassName(elementName)) : null;
                if (clazz != null) {
                    return deserializeProperties(clazz, (JSONObject) properties);
                }
            }
        }
        return value;
    }

    public static Object deserializeJSONObject(JSONObject value) throws InstantiationException, IllegalAccessException, JSONException {
        return deserializeJSONObject((Object) value);
    }

    public static Object deserializeJSONObject(JSONArray value) throws InstantiationException, IllegalAccessException, JSONException {
        return deserializeJSONObject((Object) value);
    }

    private static SyncObject deserializeProperties(Class<? extends SyncObject> clazz, JSONObject properties)
            throws InstantiationException, IllegalAccessException, JSONException {
        SyncObject object = clazz.newInstance();
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            setValueForObjectWithColumnName(object, deserializeJSONObject(properties.get(key)), key);
        }
        return object;
    }

    /**
     * Sets the column of a model to the value, converted to the column's type. Columns the model doesn't have are
     * ignored.
     */
    public static void setValueForObjectWithColumnName(Object object, Object value, String columnName) {
        if (!(object instanceof SyncObject) || columnName == null) {
            return;
        }
        SyncObject syncObject = (SyncObject) object;
        Class<?> type = syncObject.propertyType(columnName);
        if (type == null) {
            return;
        }
        if (value == null) {
            syncObject.putNull(columnName);
        } else if (type == Boolean.class) {
            syncObject.put(columnName, value instanceof Boolean ? (Boolean) value : toBoolean(value.toString()));
        } else if (type == Integer.class && value instanceof Number) {
            syncObject.put(columnName, ((Number) value).intValue());
        } else if ((type == Long.class || type == Integer.class) && value instanceof Number) {
            syncObject.put(columnName, ((Number) value).longValue());
        } else if (type == Double.class && value instanceof Number) {
            syncObject.put(columnName, ((Number) value).doubleValue());
        } else if (type == Date.class && value instanceof Date) {
            syncObject.putUTC(columnName, (Date) value);
        } else if (value instanceof List) {
            syncObject.put(columnName, new JSONArray((List<?>) value).toString());
        } else {
            syncObject.put(columnName, value.toString());
        }
    }

    private static boolean toBoolean(String value) {
        return "1".equals(value) || "t".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "y".equalsIgnoreCase(value);
    }
}
