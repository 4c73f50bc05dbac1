package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Callback of the callback-style requests of {@link CompassHttpClient}.
 *
 * @param <T> the type of the response body handed to didFinishRequest
 */
public interface HttpClientResultCallback<T> {
    void didStartRequest();

    void didFinishRequest(int statusCode, HttpHeaders headers, T result);

    void didFinishWithError(HubError error);
}
