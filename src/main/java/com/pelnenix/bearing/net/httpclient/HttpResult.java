package com.pelnenix.bearing.net.httpclient;

/**
 * The outcome of an HttpRequest: a {@link JsonHttpResult} or an {@link ErrorHttpResult}, with the HTTP status code.
 */
public abstract class HttpResult {
    public final int statusCode;

    protected HttpResult(int statusCode) {
        this.statusCode = statusCode;
    }
}
