/*
 * Owns the process-wide Volley request queue and image loader, and supplies request types that
 * attach the app's standard headers and adjust response charsets. getInstance builds the singleton
 * lazily: a 1 MiB disk cache under the app cache's http folder, an OkHttp-backed network, and a
 * started queue. The request subclasses fill their header map in their constructors and return it
 * from getHeaders. They also pass every response through modifyCharsetWithUtf8Fallback before
 * Volley parses it.
 */
package com.pelnenix.bearing.net.httpclient;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NetworkQueue {

	private static final String TAG = NetworkQueue.class.getSimpleName();

	private static NetworkQueue mInstance;

	private RequestQueue requestQueue;
	private ImageLoader imageLoader;

	private NetworkQueue () {
		File cacheDir = new File(ApplicationDelegate.getContext().getCacheDir().getAbsolutePath() + "/http");
		DiskBasedCache diskBasedCache = new DiskBasedCache(cacheDir, 1048576);
		BasicNetwork basicNetwork = new BasicNetwork(new OkHttpStack());

		RequestQueue networkQueue = new RequestQueue(diskBasedCache, basicNetwork);

		networkQueue.start();

		imageLoader = new ImageLoader(networkQueue, new ImageLoader.ImageCache() {

			// Android's LruCache counts entries by default, so this holds at most 20 bitmaps,
			// keyed by the string the loader passes in.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

			@Override
			public Bitmap getBitmap (String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap (String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
		requestQueue = networkQueue;
	}

	/**
	 * Singleton pattern - get the shared network queue.
	 */
	public static synchronized NetworkQueue getInstance () {
		// Because the method is synchronized, concurrent first calls cannot build two queues.
		if (mInstance == null) {
			mInstance = new NetworkQueue();
		}
		return mInstance;
	}

	public RequestQueue getRequestQueue () {
		return requestQueue;
	}

	/**
	 * Add standard headers (user agent, release, access token, udid header).
	 */
	static Map<String, String> insertStandardHeaders(Map<String, String> headers) {
		// Any empty map equals Collections.emptyMap(), so a null or empty argument is swapped for
		// a fresh mutable HashMap. A non-empty map is changed in place and returned.
		if (null == headers || headers.equals(Collections.emptyMap())) {
			headers = new HashMap<String, String>();
		}
		headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
		headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
		headers.put("Access-Token", User.getInstance().getAccessToken());
		final String deviceUdid = WebServiceClientHelper.getInstance().getDeviceUdid();
		// Udid is left out, rather than stored as null, when no device id is available.
		if (null != deviceUdid) {
			headers.put("Udid", deviceUdid);
		}
		return headers;
	}

	/**
	 * Add the request to the queue.
	 */
	public <T> void addToRequestQueue (Request<T> req) {
		getRequestQueue().add(req);
	}

	/**
	 * Volley's HttpHeaderParser.parseCharset falls back to ISO-8859-1 when no charset is declared,
	 * so this makes UTF-8 the default and rewrites a declared ISO-8859-1 to UTF-8. It edits
	 * response.headers in place and returns the same object. For example, application/json becomes
	 * application/json; charset=utf-8, and text/html; charset=ISO-8859-1 becomes text/html;
	 * charset=utf-8.
	 */
	static NetworkResponse modifyCharsetWithUtf8Fallback(NetworkResponse response) {
		String contentType = response.headers.get("Content-Type");
		if(TextUtils.isEmpty(contentType)) {
			// Falls back to the lower-case header name for servers that send content-type.
			contentType = response.headers.get("Content-Type".toLowerCase(Locale.ROOT));
		}
		if(!TextUtils.isEmpty(contentType)) {
			// The whole value is lower-cased first, so mixed-case charset names still match the
			// lower-case checks.
			contentType = contentType.toLowerCase(Locale.ROOT);
			String utf8 = "UTF-8".toLowerCase(Locale.ROOT);
			if(! contentType.contains("charset")) {
				contentType += "; charset="+utf8;
			} else {
				String iso = "ISO-8859-1".toLowerCase(Locale.ROOT);
				contentType = contentType.replace(iso, utf8);
			}
			// Written back under the capitalised name, which is the key parseCharset reads.
			response.headers.put("Content-Type", contentType);
		}
		return response;
	}

	/**
	 * Insert standard headers into each request.
	 */
	public static class CallbackRequest extends JsonRequest<CallbackResponse> {

		private Map <String, String> headers;

		/**
		 * Headers are set in this order: the standard set first, then addDefaultHeaders, which
		 * overwrites the shared names and adds Accept, Cache-Control and Accept-Language. Callers
		 * can then layer more on with addAllHeaders.
		 */
		CallbackRequest (int method, String url, String requestBody, Response.Listener <CallbackResponse> listener, Response.ErrorListener errorListener) {
			super(method, url, requestBody, listener, errorListener);
			headers = insertStandardHeaders(null);
			addDefaultHeaders();
		}

		private void addDefaultHeaders() {
			if(headers == null) {
				headers = new HashMap <String, String>();
			}
			headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
			headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
			headers.put("Accept", "application/json");
			headers.put("Cache-Control", "no-cache");
			headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
			headers.put("Access-Token", User.getInstance().getAccessToken());
			final java.util.Locale locale = Locale.getDefault();
			if(locale != null) {
				String language = locale.toString();
				if(language != null) {
					language = language.replaceAll("_", "-");
					headers.put("Accept-Language", language);
				}
			}
		}

		@Override
		public Map <String, String> getHeaders() {
			return headers;
		}

		/**
		 * Entries from the argument replace any existing ones with the same name.
		 */
		public void addAllHeaders(Map <String, String> headers) {
			this.headers.putAll(headers);
		}

		/**
		 * Decodes the body with the charset from the adjusted headers, then packs the status,
		 * headers and text into a CallbackResponse, with a cache entry derived from the response
		 * headers. An unsupported charset becomes a ParseError, which is delivered to the error
		 * listener.
		 */
		@Override
		protected Response <CallbackResponse> parseNetworkResponse(NetworkResponse response) {
			NetworkResponse modified = NetworkQueue.modifyCharsetWithUtf8Fallback(response);
			try {
				String jsonString = new String(
						modified.data,
						HttpHeaderParser.parseCharset(modified.headers));
				HttpHeaders httpHeaders = new HttpHeaders();
				httpHeaders.setAll(modified.headers);
				CallbackResponse ret = new CallbackResponse(modified.statusCode, httpHeaders, jsonString);
				return Response.success(ret, HttpHeaderParser.parseCacheHeaders(modified));
			} catch (UnsupportedEncodingException e) {
				return Response.error(new ParseError(e));
			}
		}
	}

	/**
	 * Add standard headers to the JSON object requests
	 */
	public static class CCJsonObjectRequest extends JsonObjectRequest {

		/**
		 * Both constructors start from the standard headers only; addHeader and addAllHeaders add
		 * to or replace them before the request is queued.
		 */
		private Map <String, String> headers;

		public CCJsonObjectRequest (int method, String url, JSONObject jsonRequest, Response.Listener <JSONObject> listener, Response.ErrorListener errorListener) {
			super(method, url, jsonRequest, listener, errorListener);
            headers = insertStandardHeaders(null);
		}

		public CCJsonObjectRequest (String url, JSONObject jsonRequest, Response.Listener <JSONObject> listener, Response.ErrorListener errorListener) {
			super(url, jsonRequest, listener, errorListener);
            headers = insertStandardHeaders(null);
        }

		@Override
		public Map <String, String> getHeaders() {
			return headers;
		}

		public void addHeader(String key, String value) {
			headers.put(key, value);
		}

		public void addAllHeaders(Map<String, String> headers) {
			this.headers.putAll(headers);
		}

		@Override
		protected Response<JSONObject> parseNetworkResponse (NetworkResponse response) {
			// The charset fix runs before JsonObjectRequest decodes the body, so JSON sent without
			// a declared charset is read as UTF-8.
			return super.parseNetworkResponse(NetworkQueue.modifyCharsetWithUtf8Fallback(response));
		}
	}

	public static class CCStringRequest extends StringRequest {

		private Map <String, String> headers;

		public CCStringRequest (int method, String url, Response.Listener <String> listener, Response.ErrorListener errorListener) {
			super(method, url, listener, errorListener);
            headers = insertStandardHeaders(null);
		}

		public CCStringRequest (String url, Response.Listener <String> listener, Response.ErrorListener errorListener) {
			super(url, listener, errorListener);
            headers = insertStandardHeaders(null);
        }

		@Override
		public Map <String, String> getHeaders() {
			return headers;
		}

		@Override
		protected Response <String> parseNetworkResponse(NetworkResponse response) {
			// Uses the same charset fix as the JSON request, so plain-text bodies without a
			// declared charset decode as UTF-8.
			return super.parseNetworkResponse(NetworkQueue.modifyCharsetWithUtf8Fallback(response));
		}
	}
}
