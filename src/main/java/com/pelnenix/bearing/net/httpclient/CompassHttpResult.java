/*
 * Bundles one HTTP call's outcome: a parsed result or an error, plus the status code and headers
 * when the four-argument constructor is used.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.net.response.Result;

import org.json.JSONObject;

public class CompassHttpResult {
    private Result result;
    private HubError error;
    private int statusCode;
    private HttpHeaders headers;

    public HubError getError() {
        return error;
    }

    public Result getResult() {
        return result;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public CompassHttpResult(Result result, int statusCode, HubError error, HttpHeaders headers) {
        this(result, error);
        this.statusCode = statusCode;
        this.headers = headers;
    }

    /**
     * Leaves statusCode at 0 and headers null, so those getters cannot tell an unset status from a
     * real one.
     */
    public CompassHttpResult(Result result, HubError error) {
        this.result = result;
        this.error = error;
    }

	public HttpHeaders getHeaders() {
		return headers;
	}

    /** The response body when it is a JSON object, else null. */
    public JSONObject getJSONObject() {
        // Checks the wrapped object's type, so a JSON array or other body also gives null.
        return result != null && result.getObject() instanceof JSONObject ? (JSONObject) result.getObject() : null;
    }

    /**
     * Returns the same value as getStatusCode.
     */
    public int getStatus() {
        return statusCode;
    }
}
