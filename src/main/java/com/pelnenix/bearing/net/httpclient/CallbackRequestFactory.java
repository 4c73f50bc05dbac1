package com.pelnenix.bearing.net.httpclient;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.service.HubError;

import org.json.JSONObject;

/**
 * Creates a single CallbackRequest object for a Volley network request.
 *
 */
public class CallbackRequestFactory {

	/**
	 * Creates a CallbackRequest, giving control over method and data.  Can be used
	 * for GET, POST, PUT, DELETE.
	 * @param method The http method
	 * @param url Url
	 * @param delegate Callback
	 * @param payload JSONObject data to pass as payload
	 * @return A CallbackRequest
	 */
	public static NetworkQueue.CallbackRequest createRequest(
			final int method,
			final String url,
			final HttpClientResultCallback delegate,
			final JSONObject payload){

		// With no delegate or a null response, nothing is reported. The delegate gets no call at
		// all.
		Response.Listener<CallbackResponse> listener = new Response.Listener<CallbackResponse>() {
			@Override public void onResponse(CallbackResponse response) {
				if (delegate == null || response == null) {
					return; // no delegate or response for delegate
				}

				delegate.didFinishRequest(response.statusCode, response.headers, response.result);
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override public void onErrorResponse(VolleyError error) {
				if (delegate == null) {
					return; // no delegate for errors
				}

				HubError hubErrorObject = new HubError();
				// No HTTP response means there is no status or headers to report. Only
				// NoConnectionError maps to DEVICE_OFFLINE, and every other failure maps to
				// GENERIC_EXCEPTION with a fixed message.
				if (error == null || error.networkResponse == null) {
					if (error instanceof NoConnectionError) {
						hubErrorObject.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
					} else {
						hubErrorObject.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
					}
					hubErrorObject.setHubErrorMessage("Unknown error");
					delegate.didFinishWithError(hubErrorObject);
					return;
				}

				HttpHeaders headers = new HttpHeaders();
				headers.setAll(error.networkResponse.headers);
				hubErrorObject.setHeaders(headers);
				hubErrorObject.setHubErrorMessage(error.getMessage());

				// Only 403 and 401 get their own codes, and 403 maps to ERROR_PROCESSING_ITEM.
				// Every other status, including 5xx, becomes GENERIC_EXCEPTION.
				if (403 == error.networkResponse.statusCode) {
					hubErrorObject.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
				} else if (401 == error.networkResponse.statusCode) {
					hubErrorObject.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
				} else {
					hubErrorObject.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
				}
				delegate.didFinishWithError(hubErrorObject);
			}
		};

		// The payload is sent as its JSON text. A null payload sends no body.
		return new NetworkQueue.CallbackRequest(
				method,
				url,
				payload != null ? payload.toString() : null,
				listener,
				errorListener);

	}
}
