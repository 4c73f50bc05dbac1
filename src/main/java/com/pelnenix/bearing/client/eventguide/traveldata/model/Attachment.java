/*
 * Collects one attachment row as Android ContentValues keyed by column name.
 * buildAttachmentFromJSON creates an empty instance and copies each field from a JSON object
 * through the matching setter, so every column key is present afterwards, even when its value is
 * null. Callers read the collected values back with getContentValues.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * Holds the column values of a single attachment.
 */
public class Attachment {

    /**
     * Shared by every setter; getContentValues returns this same instance, so changes made through
     * it afterwards show up in later reads.
     */
    ContentValues contentValues = new ContentValues();

    public ContentValues getContentValues() {
        return contentValues;
    }

    public void setOid(String value) {
        contentValues.put("oid", value);
    }

    public void setDisposition(String value) {
        contentValues.put("disposition", value);
    }

    public void setKind(String value) {
        contentValues.put("kind", value);
    }

    public void setContentLength(int value) {
        contentValues.put("content_length", value);
    }

    public void setContentUrl(String value) {
        contentValues.put("content_url", value);
    }

    public void setContentCheckSum(String value) {
        contentValues.put("content_checksum", value);
    }

    public void setContent(String value) {
        contentValues.put("content", value);
    }

    public void setCreatedAt(String value) {
        contentValues.put("created_at", value);
    }

    public void setUpdatedAt(String value) {
        contentValues.put("updated_at", value);
    }

    public void setDeletedAt(String value) {
        contentValues.put("deleted_at", value);
    }

    public void setLastSync(String value) {
        contentValues.put("last_sync", value);
    }


    /**
     * Every field except content_length goes through getStringFromJSONObject; values that are
     * numbers or booleans in the JSON come back as their text form through optString.
     */
    public static Attachment buildAttachmentFromJSON(JSONObject json) {

        Attachment attachment = new Attachment();
        attachment.setOid(getStringFromJSONObject(json, "oid"));
        attachment.setDisposition(getStringFromJSONObject(json, "disposition"));
        attachment.setKind(getStringFromJSONObject(json, "kind"));
        // optInt yields 0 when the key is missing, null or not a number, so an absent length reads
        // the same as a zero-length attachment.
        attachment.setContentLength(json.optInt("content_length"));
        attachment.setContentUrl(getStringFromJSONObject(json, "content_url"));
        attachment.setContentCheckSum(getStringFromJSONObject(json, "content_checksum"));
        attachment.setContent(getStringFromJSONObject(json, "content"));
        attachment.setCreatedAt(getStringFromJSONObject(json, "created_at"));
        attachment.setUpdatedAt(getStringFromJSONObject(json, "updated_at"));
        attachment.setDeletedAt(getStringFromJSONObject(json, "deleted_at"));
        attachment.setLastSync(getStringFromJSONObject(json, "last_sync"));

        return attachment;
    }

    /**
     * JSONObject returns "null" if it's null; This is a utility method to call optString and if the val is indeed null, return actual null value.
     * @param json
     * @param key
     * @return actual null if key is null, else return optString(key)
     */
    private static String getStringFromJSONObject(JSONObject json, String key) {
        // isNull is true both for a missing key and for a JSON null, so either case stores a real
        // null rather than text.
        if (json.isNull(key)) {
            return null;
        } else {
            return json.optString(key);
        }
    }
}
