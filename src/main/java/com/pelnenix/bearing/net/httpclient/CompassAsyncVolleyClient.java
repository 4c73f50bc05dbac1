/*
 * Sends HTTP requests through the shared NetworkQueue and reports each one to an
 * HttpClientResultCallback: didStartRequest before it is queued, then didFinishRequest or
 * didFinishWithError. GET, POST and PUT go through send with a request from
 * CallbackRequestFactory. getFile uses the nested FileRequest to return the raw body bytes.
 * Headers added with addHeader are kept in this client and copied into every request it sends
 * afterwards.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.pelnenix.bearing.client.global.service.HubError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The callback-style client of {@link CompassHttpClient}: sends requests through the {@link NetworkQueue} and hands
 * the responses to an {@link HttpClientResultCallback} on the main thread.
 */
public class CompassAsyncVolleyClient {

    /**
     * Copied into each request when it is sent, so a header added later affects only later
     * requests.
     */
    private final Map<String, String> headers = new HashMap<>();

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void get(String url, HttpClientResultCallback callback) {
        send(Request.Method.GET, url, null, callback);
    }

    public void post(String url, JSONObject data, HttpClientResultCallback callback) {
        send(Request.Method.POST, url, data, callback);
    }

    public void put(String url, JSONObject data, HttpClientResultCallback callback) {
        send(Request.Method.PUT, url, data, callback);
    }

    private void send(int method, String url, JSONObject data, HttpClientResultCallback callback) {
        NetworkQueue.CallbackRequest request = CallbackRequestFactory.createRequest(method, url, callback, data);
        request.addAllHeaders(headers);
        // Caching is off for every request, so each one goes to the network.
        request.setShouldCache(false);
        // The callback may be null here; getFile, by contrast, calls its callback without a check.
        if (callback != null) {
            callback.didStartRequest();
        }
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    /** Gets the body of the url as bytes, e.g. an image or a document. */
    public void getFile(String url, Map<String, String> extraHeaders, final HttpClientResultCallback<byte[]> callback) {
        FileRequest request = new FileRequest(url, callback);
        // Order decides clashes: standard headers first, then this client's, then extraHeaders,
        // each later map overwriting a same-named entry.
        request.headers.putAll(headers);
        if (extraHeaders != null) {
            request.headers.putAll(extraHeaders);
        }
        request.setShouldCache(false);
        // A 15000 ms timeout with one retry.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        callback.didStartRequest();
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    private static class FileRequest extends Request<byte[]> {
        private final HttpClientResultCallback<byte[]> callback;
        private final Map<String, String> headers = NetworkQueue.insertStandardHeaders(null);
        private HttpHeaders responseHeaders = new HttpHeaders();
        private int statusCode;

        FileRequest(String url, final HttpClientResultCallback<byte[]> callback) {
            super(Method.GET, url, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HubError hubError = new HubError();
                    // Without a network response, a missing connection becomes DEVICE_OFFLINE and
                    // any other failure CONNECT_EXCEPTION; with a response, 401 and 404 get their
                    // own codes and every other status GENERIC_EXCEPTION.
                    if (error.networkResponse == null) {
                        hubError.setStatusCode(error instanceof NoConnectionError
                                ? HubError.HubErrorCode.DEVICE_OFFLINE : HubError.HubErrorCode.CONNECT_EXCEPTION);
                    } else if (error.networkResponse.statusCode == 401) {
                        hubError.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
                    } else if (error.networkResponse.statusCode == 404) {
                        hubError.setStatusCode(HubError.HubErrorCode.ITEM_NOT_FOUND);
                    } else {
                        hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                    }
                    hubError.setHubErrorMessage(error.getLocalizedMessage());
                    hubError.setException(error);
                    callback.didFinishWithError(hubError);
                }
            });
            this.callback = callback;
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            // Status and headers are stored here and read in deliverResponse, since Volley passes
            // only the parsed body on to it.
            statusCode = response.statusCode;
            responseHeaders = new HttpHeaders();
            responseHeaders.setAll(response.headers);
            // The body bytes are passed through unchanged, together with the cache headers parsed
            // from the response.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }

        @Override
        protected void deliverResponse(byte[] data) {
            // Volley calls this on its delivery thread after parseNetworkResponse, so the callback
            // sees the status and headers stored there.
            callback.didFinishRequest(statusCode, responseHeaders, data);
        }
    }
}
