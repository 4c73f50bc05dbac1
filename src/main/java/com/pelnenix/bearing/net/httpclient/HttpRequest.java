package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

import java.util.Map;

import org.json.JSONObject;

/**
 * A request to the Compass server, made by a {@link CompassHttpRequestFactory}: sent either blocking
 * ({@link #waitForResponse()}) or async with a callback class ({@link #dispatch(Class)}). A {@link #retryable(String)}
 * request that fails in a way its callback wants retried is kept for the event and sent again by {@link HttpRetryTask}.
 */
public abstract class HttpRequest extends HttpDispatch implements HttpRequestDetails {
    private static final String TAG = HttpRequest.class.getSimpleName();

    private final int httpMethod;
    private final String url;
    private final Map<String, String> headers;
    private final JSONObject body;
    private final JSONObject context;
    private boolean highPriority;
    private String retryEventOid;

    protected HttpRequest(int httpMethod, String url, Map<String, String> headers, JSONObject body, JSONObject context) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.context = context;
    }

    /** Sends the request and blocks until its result is there. */
    public abstract HttpResult waitForResponse();

    @Override
    public int httpMethod() {
        return httpMethod;
    }

    @Override
    public String url() {
        return url;
    }

    @Override
    public JSONObject body() {
        return body;
    }

    @Override
    public JSONObject context() {
        return context;
    }

    /** Extra headers of this request; may be added to before it is sent. */
    public Map<String, String> headers() {
        return headers;
    }

    public boolean isHighPriority() {
        return highPriority;
    }

    public void setHighPriority() {
        this.highPriority = true;
    }

    /** Keeps the request for the event to be sent again later if it fails and its callback wants a retry. */
    public HttpRequest retryable(String eventOid) {
        this.retryEventOid = eventOid;
        return this;
    }

    protected void handleSuccess(Class<? extends HttpDispatch.Callback> callbackClass, JsonHttpResult result) {
        HttpDispatch.Callback callback = getCallbackFromName(callbackClass.getName());
        if (callback != null) {
            callback.onComplete(this, result, false);
        }
    }

    protected void handleError(Class<? extends HttpDispatch.Callback> callbackClass, ErrorHttpResult error) {
        HttpDispatch.Callback callback = getCallbackFromName(callbackClass.getName());
        if (callback == null) {
            return;
        }
        if (retryEventOid != null && callback.shouldRetry(this, error)) {
            CCLogger.log(TAG, "handleError", "keeping request for retry: " + url);
            CachedHttpRetry.cacheRequest(ApplicationDelegate.getContext(), retryEventOid, this, callbackClass);
        } else {
            callback.onError(this, error, false);
        }
    }
}
