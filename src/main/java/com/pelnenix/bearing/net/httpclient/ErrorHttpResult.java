package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * A failed request: the error as the hub reports it, and the HTTP status code (500 when there was no response).
 */
public class ErrorHttpResult extends HttpResult {
    public final HubError error;

    public ErrorHttpResult(HubError error, int statusCode) {
        super(statusCode);
        this.error = error;
    }
}
