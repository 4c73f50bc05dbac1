package com.pelnenix.bearing.client.model;

import android.text.TextUtils;
import android.webkit.CookieManager;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;

/**
 * What web pages of the user need from the user.
 */
public class UserExtensions {
    private static final String TAG = "UserExtensions";

    /**
     * Gives the web pages under the url the user's access token for the event as cookie "access_token".
     */
    public static void addAccessTokenToCookies(String eventOid, String baseUrl) {
        UserProfile profile = UserProfile.getEventProfile(eventOid);
        if (profile == null || TextUtils.isEmpty(profile.getAccessToken()) || TextUtils.isEmpty(baseUrl)) {
            return;
        }
        try {
            String accessToken = new AccessTokenInfo(profile.getAccessToken()).getAccessToken();
            if (!TextUtils.isEmpty(accessToken)) {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(baseUrl, "access_token=" + accessToken);
                cookieManager.flush();
            }
        } catch (JSONException e) {
            CCLogger.warn(TAG, "addAccessTokenToCookies", "unreadable access token of event " + eventOid);
        }
    }
}
