package com.pelnenix.bearing.net.httpclient;

import org.json.JSONObject;

/**
 * Simply makes available details needed for the callback.
 */
public interface HttpRequestDetails {
    /**
     * Read-only view of a request, handed to callbacks on first dispatch and on retries.
     */
    int httpMethod();
    String url();
    JSONObject body();
    JSONObject context();
}
