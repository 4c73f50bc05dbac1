/*
 * Reads a feed item's fields for display on a post card and its comments screen. The actor and
 * object columns hold JSON text, which is parsed again on each getter call, and single values are
 * picked out of it. The published value and the comment count come straight from the item. A
 * missing column, unparsable text, an absent key or a JSON null gives null (0 for the count), so
 * callers check for null rather than catch exceptions.
 */
package com.pelnenix.bearing.client.eventguide.model;

import com.pelnenix.bearing.client.model.FeedItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The values of an activity-feed post that its card and its comments screen show: who posted it, when, its text,
 * photo and comment count, and the urls of its comments and of its flag (report).
 */
public class CommentValuesModel {

    private final FeedItem feedItem;

    public CommentValuesModel(FeedItem feedItem) {
        this.feedItem = feedItem;
    }

    public FeedItem getFeedItem() {
        return feedItem;
    }

    public String getActorName() {
        return string(json("actor"), "name");
    }

    public String getActorAvatar() {
        return string(json("actor"), "avatar");
    }

    public String getPublished() {
        return feedItem.getAsString("published");
    }

    public String getContent() {
        return string(json("object"), "content");
    }

    public String getImageUrl() {
        return string(json("object"), "image_url");
    }

    public int getCommentsCount() {
        return feedItem.getObject() != null ? feedItem.getObject().getCommentsTotalCount() : 0;
    }

    public String getCommentsUrl() {
        JSONObject object = json("object");
        return string(object != null ? object.optJSONObject("links") : null, "comments");
    }

    public String getFlagUrl() {
        JSONObject object = json("object");
        return string(object != null ? object.optJSONObject("links") : null, "flag");
    }

    /**
     * Parses the column afresh on every call and caches nothing, so getCommentsUrl and getFlagUrl
     * each parse the object column again. A JSONException is swallowed and returned as null.
     */
    private JSONObject json(String column) {
        String value = feedItem.getAsString(column);
        try {
            return value != null ? new JSONObject(value) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private static String string(JSONObject json, String key) {
        // isNull is checked first because it is true both for an absent key and for a JSON null,
        // for which optString would give the text "null". A non-string value such as a number
        // comes back as its text.
        return json == null || json.isNull(key) ? null : json.optString(key, null);
    }
}
