/*
 * Converts ContentValues to JSON and compares JSON trees structurally. jsonEquals and valueEquals
 * call each other recursively, descending through nested objects and arrays.
 */
package com.pelnenix.util;

import android.content.ContentValues;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    private static final String TAG = "JSONHelper";

    /**
     * @return the values as a JSONObject with the same keys; null values become JSONObject.NULL
     */
    public static JSONObject contentValueToJSONObject(ContentValues values) {
        JSONObject json = new JSONObject();
        if (values == null) {
            return json;
        }
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            try {
                // JSONObject.put with a null value removes the key, so JSONObject.NULL is put
                // instead to keep the key with an empty value.
                json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            } catch (JSONException e) {
                // put rejects values it cannot hold, such as a NaN or infinite double, and those
                // entries are left out.
                CCLogger.warn(TAG, "contentValueToJSONObject", "skipped " + entry.getKey());
            }
        }
        return json;
    }

    /**
     * @return whether both hold the same keys with equal values (nested objects and arrays compared the same way)
     */
    public static boolean jsonEquals(JSONObject a, JSONObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        // The equal counts plus the check that every key of a is in b mean both hold the same set
        // of keys.
        if (a.length() != b.length()) {
            return false;
        }
        Iterator<String> keys = a.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // has() is needed because opt() gives null for a missing key, while a key stored with
            // a JSON null gives JSONObject.NULL.
            if (!b.has(key) || !valueEquals(a.opt(key), b.opt(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean valueEquals(Object a, Object b) {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            return jsonEquals((JSONObject) a, (JSONObject) b);
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a;
            JSONArray y = (JSONArray) b;
            if (x.length() != y.length()) {
                return false;
            }
            for (int i = 0; i < x.length(); i++) {
                if (!valueEquals(x.opt(i), y.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers compare by their double value, so Integer 1, Long 1 and Double 1.0 are
            // equal.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        // Anything else, such as strings, booleans or JSONObject.NULL, compares with equals. Two
        // Java nulls are equal.
        return a == null ? b == null : a.equals(b);
    }
}
