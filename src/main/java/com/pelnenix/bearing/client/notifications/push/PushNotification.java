package com.pelnenix.bearing.client.notifications.push;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message for an event: its event_oid, message, oid and the nx url ("nx") to open. Kept as JSON.
 */
public class PushNotification {
    private static final String[] KEYS = {"event_oid", "message", "oid", "nx"};

    private final JSONObject json;

    public PushNotification(String json) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            parsed = new JSONObject();
        }
        this.json = parsed;
    }

    public PushNotification(Bundle data) {
        json = new JSONObject();
        for (String key : KEYS) {
            try {
                json.putOpt(key, data.getString(key));
            } catch (JSONException e) {
                // a string can always be put
            }
        }
    }

    public String getEventOid() {
        return json.optString("event_oid", null);
    }

    public String getMessage() {
        return json.optString("message", null);
    }

    public String getOid() {
        return json.optString("oid", null);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
