package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The access token JSON the server gives at login: access_token, user_ident and, for a user of one event only,
 * limited_to (the event's oid); with an expiring token also refresh_token, refreshUrl, accessTokenExpiry and
 * refreshTokenExpiry (ms since 1970).
 */
public class AccessTokenInfo {
    /** The access token is refreshed this long (ms) before it expires. */
    static final long REFRESH_MARGIN = 60 * 1000L;

    private final JSONObject json;

    /** @throws JSONException if the token is not JSON, or there is none (null): a profile may be saved without one */
    public AccessTokenInfo(String json) throws JSONException {
        this(new JSONObject(String.valueOf(json)));
    }

    public AccessTokenInfo(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    private String string(String key) {
        return json.isNull(key) ? null : json.optString(key, null);
    }

    public String getAccessToken() {
        return string("access_token");
    }

    public void setAccessToken(String accessToken) {
        put("access_token", accessToken);
    }

    public String getRefreshToken() {
        return string("refresh_token");
    }

    public String getRefreshUrl() {
        return string("refreshUrl");
    }

    public long getAccessTokenExpiry() {
        return json.optLong("accessTokenExpiry");
    }

    public void setAccessTokenExpiry(long accessTokenExpiry) {
        put("accessTokenExpiry", accessTokenExpiry);
    }

    /** @return whether the access token has expired or is about to (a token without expiry never does) */
    public boolean isAccessTokenExpired() {
        long expiry = getAccessTokenExpiry();
        return expiry > 0 && System.currentTimeMillis() >= expiry - REFRESH_MARGIN;
    }

    /** @return whether the refresh token has expired, so that only a new log-in gives access */
    public boolean isRefreshTokenExpired() {
        long expiry = json.optLong("refreshTokenExpiry");
        return expiry > 0 && System.currentTimeMillis() >= expiry;
    }

    /** @return how long (ms) until the access token is to be refreshed; a minute for a token without expiry */
    public long getNextRefreshTime() {
        long expiry = getAccessTokenExpiry();
        if (expiry <= 0) {
            return REFRESH_MARGIN;
        }
        return Math.max(1000L, expiry - REFRESH_MARGIN - System.currentTimeMillis());
    }

    public String getIdent() {
        return string("user_ident");
    }

    public String getLimitedTo() {
        return string("limited_to");
    }

    public void setLimitedTo(String eventOid) {
        put("limited_to", eventOid);
    }

    private void put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // a string or a long can always be put
        }
    }

    /**
     * @return whether the token is for one event only
     */
    public boolean isEventLevelUser() {
        return !TextUtils.isEmpty(getLimitedTo());
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
