/*
 * Extracts the publish, subscribe and auth keys from the credentials object nested in a result. A
 * missing object or key stops parsing at that point and logs an error, and any keys not yet read
 * stay null, so callers may get a partly filled instance.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingCredentials {

    private static final String TAG = MessagingCredentials.class.getSimpleName();

    private String publishKey;
    private String subscribeKey;
    private String authKey;

    public MessagingCredentials(JSONObject result) {
        buildCredentialsFromResult(result);
    }

    private void buildCredentialsFromResult(JSONObject result) {
        try {
            // Keys are read in order, so a missing subscribe_key still leaves publishKey set while
            // subscribeKey and authKey stay null.
            JSONObject credentials = result.getJSONObject("credentials");
            this.publishKey = credentials.getString("publish_key");
            this.subscribeKey = credentials.getString("subscribe_key");
            this.authKey = credentials.getString("auth_key");

        } catch (JSONException e) {
            CCLogger.error(TAG, "buildCredentialsFromJson", "Unable to build credentials.");
        }
    }

    public String getPublishKey() {
        return publishKey;
    }

    public String getSubscribeKey() {
        return subscribeKey;
    }

    public String getAuthKey() {
        return authKey;
    }

    @Override
    public String toString() {
        return super.toString() + "{ publishKey = " + publishKey + ", subscribeKey = " + subscribeKey + ", authKey = " + authKey + " }";
    }
}
