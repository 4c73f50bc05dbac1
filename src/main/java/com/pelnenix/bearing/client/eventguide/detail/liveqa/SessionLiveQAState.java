package com.pelnenix.bearing.client.eventguide.detail.liveqa;

import org.json.JSONObject;

/**
 * The Live Q&A state of a session as the questions service gives it (a JSON:API "periods" resource):
 * {"data":{"attributes":{"enabled","active","is_moderator"},"links":{"post_question"}}}.
 * Enabled: the session has Live Q&A; active: questions are taken now; post_question: where they are posted.
 */
public class SessionLiveQAState {

    private final boolean enabled;
    private final boolean active;
    private final boolean moderator;
    private final String postQuestionUrl;

    public SessionLiveQAState(JSONObject json) {
        JSONObject data = json.optJSONObject("data");
        JSONObject attributes = data != null ? data.optJSONObject("attributes") : null;
        JSONObject links = data != null ? data.optJSONObject("links") : null;
        enabled = attributes != null && attributes.optBoolean("enabled");
        active = attributes != null && attributes.optBoolean("active");
        moderator = attributes != null && attributes.optBoolean("is_moderator");
        postQuestionUrl = links != null ? links.optString("post_question", null) : null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isActive() {
        return enabled && active;
    }

    public boolean isModerator() {
        return moderator;
    }

    public String getPostQuestionUrl() {
        return postQuestionUrl;
    }
}
