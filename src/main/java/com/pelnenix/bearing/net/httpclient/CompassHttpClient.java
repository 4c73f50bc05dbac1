package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * For web services to use in making various HTTP requests. Wraps a client used for synchronous
 * requests and one used for async requests with a callback.
 * 
 *
 */
@SuppressWarnings("unused")
public class CompassHttpClient {
	private static final String TAG = "CompassHttpClient";

	private final CompassAsyncVolleyClient compassAsyncVolleyClient;
	private final CompassSyncVolleyClient syncHttpClient;
	private final CompassHttpRequestFactory requestFactory;

    // Stash the CompassHttpClient instance reference since the recreated HttpRequests need
    // an instance reference to make the calls.
    private static CompassHttpClient instance;

    /**
     * Adds no headers. getInstance uses this constructor, so the singleton carries only the
     * clients' own default headers.
     */
    protected CompassHttpClient() {
    	this.syncHttpClient = new CompassSyncVolleyClient();
    	this.compassAsyncVolleyClient = new CompassAsyncVolleyClient();
        this.requestFactory = new VolleyHttpRequestFactory();
    }

    /**
     * Only the first value of each header name is copied into both clients. Further values for the
     * same name are dropped.
     */
    public CompassHttpClient(HttpHeaders headers) {
    	this();
    	
    	if (headers != null) {
    		for (String headerName : headers.keySet()) {
    			this.compassAsyncVolleyClient.addHeader(headerName, headers.getFirst(headerName));
    			this.syncHttpClient.headers.put(headerName, headers.getFirst(headerName));
    		}
    	}
    }

    /**
     * Gets the HttpClient singleton instance.
     * @return The HttpClient singleton instance.
     */
    public static CompassHttpClient getInstance() {
        // Created lazily on first use. After reinitialize() the next call builds a fresh instance.
        if (instance == null) {
            synchronized(CompassHttpClient.class) {// double check lock
                if (instance == null) {
                    instance = new CompassHttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the HttpClient singleton instance. Subsequent calls
     * get a new instance via getInstance().
     */
    public static void reinitialize() {
        // Callers still holding the old instance keep using it. Only later getInstance() calls see
        // the new one.
        instance = null;
    }

    /**
     * Setup the request to make an async GET call.
     * @param urlString the URL to make the GET to.
     * @param attachmentJson The json object to append to the request on the query string.
     * @return The HttpRequest object to execute.
     */
    public HttpRequest get(String urlString, JSONObject attachmentJson, JSONObject contextJson) {
        // The data is appended to the query string, and the same object is also handed to the
        // factory as the body.
        return requestFactory.createRequest(com.android.volley.Request.Method.GET, //
                convertDataToParams(urlString, attachmentJson),
                attachmentJson, contextJson);
    }
    
    /**
     * Setup the request to make an async PUT call.
     * @param url The URL to make the PUT to.
     * @param attachmentJson The json body object to append to the request.
     * @return The HttpRequest object to execute.
     */
    public HttpRequest put(String url, JSONObject attachmentJson, JSONObject contextJson) {
        return requestFactory.createRequest(com.android.volley.Request.Method.PUT, //
                url, attachmentJson, contextJson);
    }

    /**
     * Setup the request to make an async POST call.
     * @param url The URL to make the POST to.
     * @param data The json body object to append to the request.
     * @return The HttpRequest object to execute.
     */
    public HttpRequest post(String url, JSONObject data, JSONObject contextJson) {
        return requestFactory.createRequest(com.android.volley.Request.Method.POST, //
                url, data, contextJson);
    }

    public HttpRequest delete(String urlString, JSONObject attachmentJson, JSONObject contextJson) {
    	return requestFactory.createRequest(com.android.volley.Request.Method.DELETE,
                 convertDataToParams(urlString, attachmentJson),
                attachmentJson, contextJson);
    }
    /**
     * GET and DELETE send their params on the url, so the data is appended as query params.
     */
    private String convertDataToParams(String url, JSONObject data){
        // Null or empty data returns the url unchanged. An array adds one parameter per element
        // under the same key, e.g. {"id":["1","2"]} adds id=1&id=2. Any other value type, such as
        // a number or nested object, is logged and that key is skipped. The remaining keys are
        // still appended.
        if(data != null && data.length() > 0){
            CompassUriBuilder builder = new CompassUriBuilder(url);
            JSONArray names = data.names();
            for (int i = 0 ;i < names.length();i ++){
                try {
                    String key = names.getString(i);
                    Object param = data.get(key);
                    if(param instanceof  JSONArray){
                        JSONArray values = (JSONArray)param;
                        for (int j =0 ;j < values.length();j ++){
                            builder.appendQueryParameter(key, values.getString(j));
                        }
                    }else if( param instanceof String){
                        builder.appendQueryParameter(key, (String)param);
                    } else{
                        throw new JSONException("Unexpected param " +param);
                    }
                } catch (JSONException e) {
                    CCLogger.error(TAG, "delete", "Error formatting data as query params", e);
                }
            }
            return builder.toString();
        }
        return url;
    }

	/**
	 * Make a synchronous GET request.
	 * @param url
	 * @return
	 */
	@Deprecated
	public CompassHttpResult synchronousGet(String url) {
		if (this.syncHttpClient == null) {
			CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
			return null;
		}
		return this.syncHttpClient.getWithResult(url);
	}

	/**
	 * Make a synchronous PUT request.
	 * @param url
	 * @param data
	 * @return
	 */
	@Deprecated
	public CompassHttpResult synchronousPut(String url, JSONObject data) {
		if (this.syncHttpClient == null) {
			CCLogger.warn(TAG, "synchronousPut", "synchronous client not initialized");
			return null;
		}
		return this.syncHttpClient.putWithResult(url, data);
	}

	/**
	 * Make a synchronous POST request.
	 * @param url
	 * @param data
	 * @return
	 */
	@Deprecated
	public CompassHttpResult synchronousPost(String url, JSONObject data) {
		if (this.syncHttpClient == null) {
			CCLogger.warn(TAG, "synchronousPost", "synchronous client not initialized");
			return null;
		}
		return this.syncHttpClient.postWithResult(url, data);
	}

	/**
	 * Make a synchronous DELETE request.
	 * @param url
	 * @param data The json body object to append to the request.
	 * @return
	 */
	@Deprecated
	public CompassHttpResult synchronousDelete(String url, JSONObject data){
		if (this.syncHttpClient == null) {
			CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
			return null;
		}
		return this.syncHttpClient.deleteWithResult(url, data);
	}
    
    /**
     * Make an async GET request.  Prefer the HttpRequestFactory to build a HttpRequest and using the
     * HttpRequest to make the call async.
     * @param url
     * @param callback
     */
    @Deprecated
    public void get(String url, final HttpClientResultCallback callback) {
		// Only exceptions thrown while queuing the request are caught here. They are turned into a
		// HubError and sent to the callback, so callback must not be null.
		try {
			this.compassAsyncVolleyClient.get(url, callback);
        } catch (Exception e) {
        	CCLogger.error(TAG, "get", String.format("Error making HTTP GET request. url = %s, callback = %s. Error message = %s", url, callback, e.getLocalizedMessage()), e);
        	callback.didFinishWithError(parseError(e));
        }
    }

    /**
     * Make an async POST request.  Prefer the HttpRequestFactory to build a HttpRequest and using the
     * HttpRequest to make the call async.
     * @param postData
     */
    @Deprecated
    public void post(String url, JSONObject postData, final HttpClientResultCallback callback) {
		try {
			this.compassAsyncVolleyClient.post(url, postData, callback);
        } catch (Exception e) {
        	CCLogger.error(TAG, "post", String.format("Error url = %s, postData = %s, callback = %s. Error message = %s", url, postData, callback, e.getLocalizedMessage()), e);
        	callback.didFinishWithError(parseError(e));
        }
    }

    /**
     * Make an async PUT request.  Prefer the HttpRequestFactory to build a HttpRequest and using the
     * HttpRequest to make the call async.
     * @param putData
     */
    @Deprecated
    public void put(String url, JSONObject putData, final HttpClientResultCallback callback) {
		try {
            compassAsyncVolleyClient.put(url, putData, callback);
        } catch (Exception e) {
        	CCLogger.error(TAG, "put", String.format("Error url = %s, putData = %s, callback = %s. Error message = %s", url, putData, callback, e.getLocalizedMessage()), e);
        	callback.didFinishWithError(parseError(e));
        }
    }
    
    /**
     * Performs a multipart form request using OkHttp.
     * @param urlString
     * @param jpegBytes
     * @param staticParams
     * @param callback
     */
    public void uploadJpeg(String urlString, byte[] jpegBytes, JSONObject staticParams, final HttpClientResultCallback callback) {
		final MediaType octetStream = MediaType.parse("application/octet-stream");
		
		// Get the params object to check for a "key" to use as the name for the file argument.
		String fileName = "file";
		// With a "params" object, the file part is named "file" and takes params.key as its
		// filename, or empty if key is absent. Without it, the part is named "data" with the
		// filename "profile.png".
		JSONObject uploadParams = null;
		if (staticParams != null) {
			uploadParams = staticParams.optJSONObject("params");
		}
		if (uploadParams == null) {
			fileName = "data";
		}
		
		MultipartBuilder multipartBuilder = new MultipartBuilder()
			    .type(MultipartBuilder.FORM);
		
		// Add the static params as form data.
		if (uploadParams != null) {
			// Every entry in params becomes a form field, including "key" itself. Values that
			// cannot be read as strings are skipped silently.
			Iterator<String> paramIterator = uploadParams.keys();
			while (paramIterator.hasNext()) {
				String name = paramIterator.next();
				try {
					multipartBuilder.addFormDataPart(name, uploadParams.getString(name));
				} catch (JSONException|IllegalArgumentException e) {
					// Should not see any.
				}
			}
		}
		
		// Add the file bytes for upload.
		if(uploadParams != null) {
			multipartBuilder.addFormDataPart(
					fileName, uploadParams.optString("key"),
					RequestBody.create(octetStream, jpegBytes));
		} else {
			// no "key" to use as the file name, so pass a dummy file name
			multipartBuilder.addFormDataPart(
					fileName, "profile.png",
					RequestBody.create(octetStream, jpegBytes));
		}
		
		RequestBody requestBody = multipartBuilder.build();
		
		Request request = new Request.Builder()
 	       			.url(urlString)
 	       			.post(requestBody)
 	       			.addHeader("Accept-Encoding", "gzip")
 	       			.addHeader("User-Agent", WebServiceClientHelper.getInstance().userAgent())
					.addHeader("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE)
					.addHeader("Access-Token", User.getInstance().getAccessToken())
 	       			.build();
		
		// A new client is built for each upload, with 15000 ms, i.e. 15 s, for both connect and
		// read timeouts.
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(15000, TimeUnit.MILLISECONDS);
		client.setReadTimeout(15000, TimeUnit.MILLISECONDS);
		Call call = client.newCall(request);
		// OkHttp calls these methods on its own background thread, not the main thread, so the
		// callback must not touch views directly.
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Request request, IOException e) {
				HubError error = new HubError();
				// Only a socket timeout gets IMAGE_UPLOAD_TIMEOUT. Every other IOException is
				// GENERIC_EXCEPTION.
				if (e instanceof SocketTimeoutException) {
					error.setStatusCode(HubError.HubErrorCode.IMAGE_UPLOAD_TIMEOUT);
				} else {
					error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
				}
				error.setHubErrorMessage(e.getLocalizedMessage());
				callback.didFinishWithError(error);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				try {
					// Every received response, including 4xx and 5xx, goes to didFinishRequest
					// with its status code, so the callback must check the code. The whole body is
					// read into memory.
					String bodyString = response.body().string();
					Map<String, List<String>> headers = response.headers().toMultimap();
					HttpHeaders finalHeaders = new HttpHeaders();
					// Only the first value of each header is kept. A name with no values is set to
					// "".
					for (String key : headers.keySet()) {
						String value = "";
						List<String> valuesList = headers.get(key);
						if (valuesList != null && valuesList.size() > 0) {
							value = valuesList.get(0);
						}
						finalHeaders.set(key, value);
					}
					CallbackResponse compassResponse = new CallbackResponse(response.code(), finalHeaders, bodyString);
					callback.didFinishRequest(response.code(), finalHeaders, compassResponse);
				} catch (UnsupportedEncodingException e) {
					HubError error = new HubError();
					error.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
					error.setHubErrorMessage(e.getLocalizedMessage());
					callback.didFinishWithError(error);
				}
			}
		});
    }
    
	/**
	 * Any IOException, including unknown host, socket errors and timeouts, maps to
	 * CONNECT_EXCEPTION. Anything else maps to GENERIC_EXCEPTION. A null input returns null.
	 */
	private static HubError parseError(Throwable e) {
    	HubError hubErrorObject = null;
        if (e != null) {
        	hubErrorObject = new HubError();
            if (e instanceof UnknownHostException) {
            	hubErrorObject.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else if (e instanceof SocketException) {
            	hubErrorObject.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else if (e instanceof SocketTimeoutException) {
            	hubErrorObject.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else if (e instanceof IOException) {
            	hubErrorObject.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else {
            	hubErrorObject.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
            }

        }
        return hubErrorObject;
    }
    
    /**
     * Gets a file async returning the file contents as a byte array.
     * @param url The file location.
     * @param headers Map of headers.
     * @param callback the callback to handle the response data.
     */
    public void getFileAsync(String url, Map<String, String> headers, final HttpClientResultCallback<byte[]> callback) {
    	compassAsyncVolleyClient.getFile(url, headers, callback);
    }
    
	/**
	 * Re-creates a volley HttpRequest.  Use when an http call fails due to known authentication errors
	 * and the new HttpRequest should repeat the call.  The new HttpRequest can be used
	 * to redo the call.
	 * @param request
	 * @return
	 */
	public static HttpRequest recreateRequest(HttpRequestDetails request) {
		// Always uses the singleton's factory, whichever instance built the original request.
		return CompassHttpClient.getInstance().requestFactory.createRequest(request);
	}
}
