package com.pelnenix.bearing.net.httpclient;

import org.json.JSONObject;

/**
 * A successful response; json is null when the response had no body.
 */
public class JsonHttpResult extends HttpResult {
    public final JSONObject json;

    public JsonHttpResult(JSONObject json, int statusCode) {
        super(statusCode);
        this.json = json;
    }
}
