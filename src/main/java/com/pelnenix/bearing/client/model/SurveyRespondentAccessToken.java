package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpDispatch;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The survey product's respondent access token of each event: asked for at the event's "respondents" resource
 * (for the logged in user, or anonymously) and kept as app setting.
 */
public class SurveyRespondentAccessToken {
    private static final String TAG = "SurveyRespondentAccessToken";
    private static final String SETTING_PREFIX = "surveyRespondentAccessToken-";

    public static String getRespondentAccessTokenForEvent(String eventOid) {
        return eventOid == null ? null : AppSetting.settingValueForName(SETTING_PREFIX + eventOid);
    }

    public static void clearRespondentForEvent(String eventOid) {
        if (eventOid != null) {
            AppSetting.deleteSettingForName(SETTING_PREFIX + eventOid);
        }
    }

    /**
     * Forgets the user's token of the event and asks for an anonymous one.
     */
    public static void resetRespondentAsAnonymousUserForEvent(String eventOid) {
        clearRespondentForEvent(eventOid);
        requestNewRepondentAccessTokenForEvent(eventOid);
    }

    public static void requestNewRespondentAccessTokenForDownloadedEvents() {
        for (Event event : Event.getDownloadedEvents()) {
            requestNewRepondentAccessTokenForEvent(event.getOid());
        }
    }

    /**
     * Asks the server for a new token of the event; it is kept when the answer comes.
     */
    public static void requestNewRepondentAccessTokenForEvent(String eventOid) {
        String url = CompassUriBuilder.getSurveyRespondentUrl(eventOid);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        JSONObject context = new JSONObject();
        try {
            context.put("event_oid", eventOid);
        } catch (JSONException e) {
            return;
        }
        CompassHttpClient.getInstance().post(url, null, context).dispatch(RespondentCallback.class);
    }

    /** Keeps the token of the server's answer {"respondent_access_token": ...}. */
    public static class RespondentCallback extends HttpDispatch.Callback {
        @Override
        public void onComplete(HttpRequestDetails request, JsonHttpResult result, boolean isRetry) {
            JSONObject context = request.context();
            String eventOid = context != null ? context.optString("event_oid", null) : null;
            String token = result.json != null ? result.json.optString("respondent_access_token", null) : null;
            if (eventOid == null || TextUtils.isEmpty(token)) {
                CCLogger.warn(TAG, "onComplete", "no respondent access token in the answer");
                return;
            }
            AppSetting.saveSettingValueForName(token, SETTING_PREFIX + eventOid, true);
        }
    }
}
