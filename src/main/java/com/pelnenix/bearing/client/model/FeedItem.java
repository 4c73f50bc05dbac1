/*
 * Wraps a feed_items row whose actor and object columns hold JSON text. The getters parse that
 * text on each call into Actor and FeedItemObject wrappers. The setters change one key of the
 * object JSON and write the whole text back into the row, which save() then stores. The two static
 * clear methods load the stored rows whose object text has an includes_you flag set, reset that
 * flag and save each row.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.socialsharing.interfaces.FlagIncludesYou;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the activity feed (activity-streams style): who (actor, JSON) did what (verb) to which post
 * (object, JSON with its likes, flag and comment counts).
 */
@DatabaseTable(tableName = "feed_items")
public class FeedItem extends SyncObject implements Parcelable, FlagIncludesYou {
    private static final String TAG = "FeedItem";

    /** Kind of a post: the app's own, or one brought in from a social network. */
    public enum ObjectType {
        POST,
        PHOTO,
        TWITTER,
        INSTAGRAM,
        FLICKR;

        /**
         * Matches names case-insensitively, and any other value, null included, falls back to
         * POST. For example, "Twitter" gives TWITTER and "video" gives POST.
         */
        public static ObjectType fromString(String value) {
            for (ObjectType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return POST;
        }
    }

    /** The one who posted. */
    public static class Actor {
        private final JSONObject json;

        public Actor(JSONObject json) {
            this.json = json;
        }

        public String getOid() {
            // isNull is true both for a missing key and for JSON null, and either case gives null
            // rather than a string.
            return json.isNull("oid") ? null : json.optString("oid");
        }

        public String getIdent() {
            return json.isNull("ident") ? null : json.optString("ident");
        }
    }

    /** The post. */
    public static class FeedItemObject {
        final JSONObject json;

        public FeedItemObject(JSONObject json) {
            this.json = json;
        }

        public String getOid() {
            return json.isNull("oid") ? null : json.optString("oid");
        }

        /**
         * optInt gives 0 when the count is missing or not a number, so a post without counts reads
         * as having none.
         */
        public int getCommentsTotalCount() {
            return json.optInt("comments_total_count");
        }

        public JSONObject getLikesJson() {
            return json.optJSONObject("likes");
        }

        public int getLikesTotalCount() {
            return json.optInt("likes_total_count");
        }

        public boolean getLikesIncludesYou() {
            // optBoolean gives false for a missing key, so an absent flag means the user hasn't
            // liked the post.
            return json.optBoolean("likes_includes_you");
        }

        public JSONObject getFlagJson() {
            return json.optJSONObject("flag");
        }

        public boolean getFlagIncludesYou() {
            return json.optBoolean("flag_includes_you");
        }

        public boolean getRemoved() {
            return json.optBoolean("removed");
        }
    }

    public FeedItem() {
        super();
    }

    public FeedItem(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("verb", String.class);
        map.put("published", String.class);
        map.put("actor", String.class);
        map.put("object", String.class);
        map.put("target", String.class);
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

    /**
     * Parses the column afresh on every call, so the object returned is a new copy and editing it
     * leaves the row unchanged. Null means the column is empty or its text is not a JSON object;
     * the second case is logged.
     */
    private JSONObject json(String column) {
        String value = getAsString(column);
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "json", column + " is no JSON object");
            return null;
        }
    }

    public Actor getActor() {
        JSONObject actor = json("actor");
        return actor != null ? new Actor(actor) : null;
    }

    public FeedItemObject getObject() {
        JSONObject object = json("object");
        return object != null ? new FeedItemObject(object) : null;
    }

    public boolean getRemoved() {
        FeedItemObject object = getObject();
        return object != null && object.getRemoved();
    }

    @Override
    public boolean getFlagIncludesYou() {
        FeedItemObject object = getObject();
        return object != null && object.getFlagIncludesYou();
    }

    /**
     * Reads, changes and writes back the whole object text. If that text is missing or
     * unparseable, the object starts empty, so the stored text ends up holding only this key. A
     * Java null is stored as JSONObject.NULL, which keeps the key with a JSON null value. For
     * example, setFlag(null) leaves "flag":null, and getFlagJson then returns null.
     */
    private void putInObject(String key, Object value) {
        JSONObject object = json("object");
        if (object == null) {
            object = new JSONObject();
        }
        try {
            object.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "putInObject", "can't put " + key);
        }
        put("object", object.toString());
    }

    public void setCommentsCount(int count) {
        putInObject("comments_total_count", count);
    }

    public void setLikes(JSONObject likes) {
        putInObject("likes", likes);
    }

    public void setLikesCount(int count) {
        putInObject("likes_total_count", count);
    }

    public void setLikesIncludesYou(boolean includesYou) {
        putInObject("likes_includes_you", includesYou);
    }

    public void setFlag(JSONObject flag) {
        putInObject("flag", flag);
    }

    public void setFlagIncludesYou(boolean includesYou) {
        putInObject("flag_includes_you", includesYou);
    }

    /**
     * Forgets the (logged out) user's likes in the stored feed.
     */
    public static void clearLikesIncludesYouInUnfilteredFeeds() {
        for (FeedItem item : storedItems()) {
            // The LIKE filter also returns rows where only flag_includes_you is true, so this
            // check leaves those rows untouched and unsaved.
            if (item.getObject() != null && item.getObject().getLikesIncludesYou()) {
                item.setLikesIncludesYou(false);
                item.save();
            }
        }
    }

    /**
     * Forgets the (logged out) user's flags in the stored feed.
     */
    public static void clearFlagsIncludesYouInUnfilteredFeeds() {
        for (FeedItem item : storedItems()) {
            // This goes through FeedItem's own getFlagIncludesYou, so rows matched only on the
            // like flag are skipped here.
            if (item.getFlagIncludesYou()) {
                item.setFlagIncludesYou(false);
                item.save();
            }
        }
    }

    private static List<FeedItem> storedItems() {
        // The pattern needs "includes_you":true with no space after the colon. That is how
        // JSONObject.toString, used by putInObject, writes the key, and it matches both the likes
        // and the flag keys. Text stored with other spacing is not matched.
        return findByCriteria(FeedItem.class, "object LIKE ?", new String[]{"%includes_you\":true%"});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds the event from a parcel through the Parcel constructor, which hands the parcel to
     * SyncObject.
     */
    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel in) {
            return new FeedItem(in);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}
