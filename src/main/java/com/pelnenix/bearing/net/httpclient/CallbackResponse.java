package com.pelnenix.bearing.net.httpclient;

/**
 * A response as handed to an {@link HttpClientResultCallback}: status code, headers and the body text.
 */
public class CallbackResponse {
    public final int statusCode;
    public final HttpHeaders headers;
    public final String result;

    public CallbackResponse(int statusCode, HttpHeaders headers, String result) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.result = result;
    }

    @Override
    public String toString() {
        return result;
    }
}
