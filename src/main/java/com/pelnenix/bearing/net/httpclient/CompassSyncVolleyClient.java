/*
 * Performs blocking HTTP calls over the shared Volley queue and folds every outcome into a
 * CompassHttpResult holding the parsed result, status code, any HubError and response headers. The
 * constructor fills one header map once. Each verb method routes to send, which wraps that map
 * into a NetworkQueue.CallbackRequest, waits on a RequestFuture, and maps timeouts and Volley
 * failures onto HubError codes. The queue delivers responses on the main looper, so send blocks
 * its caller and must run on a background thread.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.net.response.Result;
import com.pelnenix.net.response.ResultException;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class CompassSyncVolleyClient {

    private static final String TAG = "CompassSyncVolleyClient";
    /**
     * Built once per client and merged over each request's own defaults in send, so on a name
     * clash these values win for every call from this instance.
     */
    Map<String, String> headers = new HashMap <String, String>();

    public CompassSyncVolleyClient() {
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        headers.put("Accept", "application/json");
        headers.put("Cache-Control", "no-cache");

        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

        Locale locale = Locale.getDefault();
        if (null != locale) {
            String language = locale.toString();
            if (null != language) {
                // Locale.toString joins parts with underscores, so en_US is sent as en-US.
                language = language.replaceAll("_", "-");
                headers.put("Accept-Language", language);
            }
        }
        headers.put("Accept-Encoding", "gzip");
    }

    CompassHttpResult getWithResult(String url) {
        return send(Request.Method.GET, url, null, "application/json");
    }

    CompassHttpResult putWithResult(String url, JSONObject body) {
        return send(Request.Method.PUT, url, body, "application/json");
    }

    CompassHttpResult postWithResult(String url, JSONObject body) {
        return send(Request.Method.POST, url, body, "application/json");
    }

    CompassHttpResult deleteWithResult(String url, JSONObject body) {
        return send(Request.Method.DELETE, url, body, "application/json");
    }

    /**
     * Never throws for network or parse failures; they come back through the HubError field
     * instead. A null body is sent as an empty string.
     */
    protected CompassHttpResult send(int method, String url, JSONObject body, String mimeType) {
        RequestFuture <CallbackResponse> future = RequestFuture.newFuture();
        NetworkQueue.CallbackRequest request = new NetworkQueue.CallbackRequest(
                method,
                url,
                body != null ? (body instanceof JSONObject ? JSONObjectInstrumentation.toString(body) : body.toString()) : "",
                future,
                future
        );

        // Applied after the request's constructor set its defaults, so entries here replace any
        // with the same name.
        request.addAllHeaders(headers);
        request.setShouldCache(false);
        // single attempt, no retries
        request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkQueue.getInstance().addToRequestQueue(request);
        HubError error = null;
        Result result = null;
        HttpHeaders headersResponse = null;
        // Stays 200 unless a response, or a VolleyError carrying a network response, supplies a
        // code.
        int statusCode = 200;
        try {
            // The future is both listener and error listener, so a Volley failure arrives here as
            // an ExecutionException wrapping the VolleyError.
            CallbackResponse response = future.get(8001L, TimeUnit.MILLISECONDS);
            if (null == response) {
                // A missing response goes through the same failure handling as the others and ends
                // with status 500.
                throw new ResultException();
            } else {
                headersResponse = response.headers;
                statusCode = response.statusCode;
                // The body text is parsed by mimeType; a null body leaves result null.
                result = response.result == null ? null : Result.fromContent(response.result, mimeType);
            }
        } catch (TimeoutException e) {
            error = new HubError();
            error.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            VolleyError timeoutError = new VolleyError(e);
            error.setException(timeoutError);
            error.setHubErrorMessage(timeoutError.getLocalizedMessage());
        } catch (InterruptedException | ExecutionException | ResultException e) {
            VolleyError volleyError;
            Throwable originalEx = e;
            // Walks down the cause chain to the first VolleyError, so an ExecutionException
            // wrapping a TimeoutError is classified as that TimeoutError.
            while (null != originalEx.getCause() && !(originalEx instanceof VolleyError)) {
                originalEx = originalEx.getCause();
            }
            if (originalEx instanceof VolleyError) {
                volleyError = (VolleyError) originalEx;
            } else {
                volleyError = new VolleyError(e);
            }
            // Only a response that carries body data supplies the status; otherwise 500 is
            // assumed.
            if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                statusCode = volleyError.networkResponse.statusCode;
            } else {
                statusCode = 500;
            }
            error = new HubError();
            // Order matters. A timeout, no connection or an offline device outranks any HTTP
            // status, so a 504 while offline maps to NETWORK_REQUEST_TIMEOUT. A 503 while online
            // falls through to ERROR_PROCESSING_ITEM.
            if (volleyError.getCause() instanceof TimeoutException || volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError || !NetworkAvailabilityCheck.isOnline()) {
                error.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            } else if (statusCode == 504) {
                error.setStatusCode(HubError.HubErrorCode.GATEWAY_TIMEOUT);
            } else if (statusCode == 408) {
                error.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            } else {
                error.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
            }
            error.setHubErrorMessage(volleyError.getLocalizedMessage());
            error.setException(volleyError);
        }
        // Headers default to an empty HttpHeaders, so callers never receive null headers.
        return new CompassHttpResult(
                result,
                statusCode,
                error,
                headersResponse != null ? headersResponse : new HttpHeaders()
        );
    }
}
