package com.pelnenix.bearing.net.httpclient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Makes the {@link HttpRequest}s of {@link CompassHttpClient}; subclasses say how they are sent.
 */
public abstract class CompassHttpRequestFactory {

    public abstract HttpRequest factory(int method, String url, Map<String, String> headers, JSONObject body, JSONObject context);

    public HttpRequest createRequest(int method, String url, JSONObject body, JSONObject context) {
        return factory(method, url, new HashMap<String, String>(), body, context);
    }

    /** A new request like the given (e.g. a stored retry). */
    public HttpRequest createRequest(HttpRequestDetails request) {
        return createRequest(request.httpMethod(), request.url(), request.body(), request.context());
    }
}
