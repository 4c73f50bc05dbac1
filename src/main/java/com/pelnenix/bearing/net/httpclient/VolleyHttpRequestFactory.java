/*
 * Builds Volley-backed HTTP requests that can either block the caller until a result arrives or
 * report to a callback class. factory wraps its arguments in a VolleyHttpRequest. addRequest turns
 * that into a VolleyRequest with merged headers, optional immediate priority, no caching and one
 * 8-second attempt, then adds it to the shared NetworkQueue. Parsed responses become
 * JsonHttpResult. Failures, timeouts and interruptions are mapped by processVolleyError into an
 * ErrorHttpResult that carries a HubError code.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public final class VolleyHttpRequestFactory extends CompassHttpRequestFactory {
    private static final String TAG = VolleyHttpRequestFactory.class.getSimpleName();

    @Override
    public HttpRequest factory(int method, String url, Map<String, String> headers, JSONObject body, JSONObject context) {
        return new VolleyHttpRequest(method, url, headers, body, context);
    }

    private static class VolleyHttpRequest extends HttpRequest {

        VolleyHttpRequest(int httpMethod, String url, Map<String, String> headers, JSONObject body, JSONObject context) {
            super(httpMethod, url, headers, body, context);
        }

        /**
         * Shared by waitForResponse and dispatch, which differ only in the listener pair passed
         * here.
         */
        private void addRequest(Response.Listener<HttpResult> listener, Response.ErrorListener errorListener) {
            JSONObject body = body();
            VolleyRequest request = new VolleyRequest(
                    httpMethod(),
                    url(),
                    useableBody(body),
                    listener,
                    errorListener);
            request.addHeaders(headers());
            if (isHighPriority()) {
                request.setPriority(Request.Priority.IMMEDIATE);
            }
            request.setShouldCache(false);
            // An 8000 ms timeout with zero retries means the request is sent once, so the backoff
            // multiplier never comes into play.
            request.setRetryPolicy(new DefaultRetryPolicy(8000,
                                                          0,
                                                          DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            NetworkQueue.getInstance().addToRequestQueue(request);
        }

        /**
         * A body is serialized only for methods other than GET and DELETE; a null body or those
         * methods produce an empty string.
         */
        private String useableBody(JSONObject body) {
            String result;
            if (body != null && httpMethod() != Request.Method.GET && httpMethod() != Request.Method.DELETE) {
                if (body instanceof JSONObject) {
                    result = JSONObjectInstrumentation.toString(body);
                } else {
                    result = body.toString();
                }
            } else {
                result = "";
            }
            return result;
        }

        @Override
        public HttpResult waitForResponse() {
            // The future acts as both the success listener and the error listener, so get returns
            // on success and throws ExecutionException on a Volley error.
            RequestFuture<HttpResult> future = RequestFuture.newFuture();
            this.addRequest(future, future);
            HttpResult result;
            try {
                // The 8001 ms wait is one millisecond past the request's own 8000 ms timeout, so
                // Volley's TimeoutError usually arrives first as an ExecutionException and this
                // limit is a fallback.
                result = future.get(8001L, TimeUnit.MILLISECONDS);
                // A success delivered with no result is reported as ERROR_PROCESSING_ITEM with
                // HTTP code 0.
                if (result == null) {
                    HubError hubError = new HubError();
                    hubError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                    result = new ErrorHttpResult(hubError, 0);
                }
            } catch (TimeoutException e) {
                // Wrapping the future's timeout in a TimeoutError makes processVolleyError pick
                // NETWORK_REQUEST_TIMEOUT, with code 500 because there is no network response.
                TimeoutError timeoutError = new TimeoutError();
                timeoutError.initCause(e);
                result = processVolleyError(timeoutError);
            } catch (InterruptedException | ExecutionException e) {
                Throwable cause;
                // Walks the cause chain to the first VolleyError or the innermost cause; for
                // example, ExecutionException caused by NoConnectionError yields
                // NoConnectionError, which maps to DEVICE_OFFLINE.
                for (cause = e; cause.getCause() != null && !(cause instanceof VolleyError); cause = cause.getCause());
                result = processVolleyError((cause instanceof VolleyError) ? (VolleyError) cause : new VolleyError(e));
            }
            return result;
        }

        private ErrorHttpResult processVolleyError(VolleyError error) {
            int httpCode;
            HubError hubError = new HubError();
            String httpResult = null;
            // The status code, headers and raw body come from the server response when there is
            // one; otherwise the code defaults to 500.
            if (error.networkResponse != null) {
                httpCode = error.networkResponse.statusCode;
                HttpHeaders headers = new HttpHeaders();
                headers.setAll(error.networkResponse.headers);
                hubError.setHeaders(headers);
                if (error.networkResponse.data != null) {
                    httpResult = new String(error.networkResponse.data);
                }
            } else {
                httpCode = 500;
            }
            // The timeout and no-connection checks run before the status switch, so they win over
            // any HTTP code.
            if (error.getCause() instanceof TimeoutException || error instanceof TimeoutError) {
                hubError.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            } else if (error instanceof NoConnectionError) {
                hubError.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
            } else {
                HubError.HubErrorCode errorCode;
                switch (httpCode) {
                    case 401:
                        errorCode = HubError.HubErrorCode.UNAUTHORIZED_REQUEST;
                        // The unauthorized broadcast is sent only when token expiration is
                        // enabled, the secure login flow is disabled and the user is currently
                        // authenticated.
                        if (ApplicationSettings.isFeatureEnabled("access_token_expiration") &&
                            !ApplicationSettings.isFeatureEnabled("secure_login_flow") &&
                            AuthenticationHelper.isAuthenticated()) {
                            Intent intent = new Intent("com.pelnenix.userUnauthorized");
                            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
                        }
                        break;
                    case 408:
                        errorCode = HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT;
                        break;
                    case 504:
                        errorCode = HubError.HubErrorCode.GATEWAY_TIMEOUT;
                        break;
                    default:
                        errorCode = HubError.HubErrorCode.ERROR_PROCESSING_ITEM;
                }
                hubError.setStatusCode(errorCode);
            }
            // The raw response body is preferred as the error message, and the exception's message
            // is used only when the body is missing or empty.
            if (TextUtils.isEmpty(httpResult)) {
                hubError.setHubErrorMessage(error.getLocalizedMessage());
            } else {
                hubError.setHubErrorMessage(httpResult);
            }
            hubError.setException(error);
            return new ErrorHttpResult(hubError, httpCode);
        }

        @Override
        public void dispatch(Class<? extends HttpDispatch.Callback> callbackClass) {
            // A null callback class falls back to the base HttpDispatch.Callback.
            final Class clazz = callbackClass == null ? HttpDispatch.Callback.class : callbackClass;
            // The cast holds because parseNetworkResponse yields only JsonHttpResult on success.
            this.addRequest(result -> this.handleSuccess(clazz, (JsonHttpResult) result),
                            (VolleyError error) -> this.handleError(clazz, processVolleyError(error)));
        }
    }

    /**
     * Volley request that parses the response as JSON and carries its own header map and optional
     * priority.
     */
    private static class VolleyRequest extends JsonRequest<HttpResult> {

        private Map<String, String> headers;
        private Priority priority;

        public VolleyRequest(int method, String url, String requestBody, Response.Listener<HttpResult> listener,
                Response.ErrorListener errorListener) {
            super(method, url, requestBody, listener, errorListener);
            // Starts from NetworkQueue's standard headers; addHeaders then merges caller headers
            // on top, so a caller header replaces a standard one with the same key.
            headers = NetworkQueue.insertStandardHeaders(null);
        }

        public void addHeaders(Map<String, String> headers) {
            // Handles insertStandardHeaders returning null by copying the caller's map.
            if (this.headers == null) {
                this.headers = new HashMap<>(headers);
            } else {
                this.headers.putAll(headers);
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        public void setPriority(Priority priority) {
            this.priority = priority;
        }

        @Override
        public Priority getPriority() {
            // Falls back to Volley's default priority when none was set.
            return priority != null ? priority : super.getPriority();
        }

        @Override
        protected Response<HttpResult> parseNetworkResponse(NetworkResponse networkResponse) {
            // The charset is adjusted before parseCharset reads it from the headers.
            NetworkResponse result = NetworkQueue.modifyCharsetWithUtf8Fallback(networkResponse);
            try {
                byte[] byteArray = result.data;
                String charset = HttpHeaderParser.parseCharset(result.headers);
                String response = new String(byteArray, charset);
                HttpHeaders headers = new HttpHeaders();
                headers.setAll(result.headers);
                // An empty body becomes a null JSON object rather than a parse failure; for
                // example, a 204 with no content gives JsonHttpResult(null, 204).
                JSONObject resultJson = TextUtils.isEmpty(response) ? null : JSONObjectInstrumentation.init(response);
                return Response.success(
                        new JsonHttpResult(resultJson, result.statusCode),
                        HttpHeaderParser.parseCacheHeaders(result));

            } catch (UnsupportedEncodingException | JSONException e) {
                // A ParseError has no network response, so processVolleyError turns it into code
                // 500 with ERROR_PROCESSING_ITEM.
                return Response.error(new ParseError(e));
            }
        }
    }
}
