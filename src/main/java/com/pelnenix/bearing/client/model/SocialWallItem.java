/*
 * Wraps one social wall post stored in table "socialwall_items". The JSON constructor copies the
 * feed's oid and published values and keeps the nested "object" as JSON text. SocialWallItemObject
 * parses that text back, and its getters read single keys from it, giving null for anything
 * absent.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post of the event's social wall, brought in from a social network; its content is the "object" JSON.
 */
@DatabaseTable(tableName = "socialwall_items")
public class SocialWallItem extends SyncObject {

    /** The post's content. */
    public static class SocialWallItemObject {
        /**
         * Never null once constructed: null or malformed input leaves an empty object, so every
         * getter then returns null instead of throwing.
         */
        private JSONObject json;

        public SocialWallItemObject(String object) {
            try {
                json = object != null ? new JSONObject(object) : new JSONObject();
            } catch (JSONException e) {
                CCLogger.warn("SocialWallItem", "SocialWallItemObject", "object is no JSON: " + object);
                json = new JSONObject();
            }
        }

        private String string(String key) {
            // isNull is true both for a missing key and for an explicit JSON null, so a null value
            // comes back as null rather than as the text "null".
            return json.isNull(key) ? null : json.optString(key, null);
        }

        public String getText() {
            return string("text");
        }

        public String getImageUrl() {
            return string("image_url");
        }

        public String getThumbnailLowRes() {
            return string("thumbnail_low_res");
        }

        public String getThumbnailHighRes() {
            return string("thumbnail_high_res");
        }

        /**
         * @return the post on its network
         */
        public String getLink() {
            return string("link");
        }

        public FeedItem.ObjectType getObjectType() {
            // The raw "object_type" string, possibly null, is handed as is to the enum's own
            // parser.
            return FeedItem.ObjectType.fromString(string("object_type"));
        }
    }

    public SocialWallItem() {
        super();
    }

    /**
     * A post as the social wall's feed gives it: {oid, published, object: {...}}.
     */
    public SocialWallItem(JSONObject json) {
        super();
        // optString with a null default stores null for a missing key rather than an empty string.
        put("oid", json.optString("oid", null));
        put("published", json.optString("published", null));
        JSONObject object = json.optJSONObject("object");
        // Stored as JSON text, the form SocialWallItemObject parses back; a missing "object", or
        // one that is not a JSON object, is stored as null.
        put("object", object != null ? object.toString() : null);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The parent's map is a LinkedHashMap, so its properties keep their order ahead of the two
        // added here.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("published", String.class);
        map.put("object", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Rebuilt on each call from propertyNamesAndTypes, so a property added there shows up here
        // and in propertyType without further changes.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }
}
