package com.pelnenix.bearing.client.notifications.push.sns;

import android.text.TextUtils;

/**
 * This device's registration with the push service: its token.
 */
public class SnsPushInstance {
    private final String token;

    public SnsPushInstance(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(token);
    }
}
