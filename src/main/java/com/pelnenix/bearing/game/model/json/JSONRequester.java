/*
 * Makes blocking JSON HTTP requests for subclasses, which supply the URL through getUrl and can
 * pass a header map at construction. Each requestJson overload goes through the two-argument form.
 * That form queues a Volley request on the shared NetworkQueue and waits up to 30 seconds for the
 * response. An empty URL, no network, an interruption, an execution error or a timeout is logged
 * and gives null, so callers treat a null result as failure. Subclasses call setAccessTokenHeader
 * to put the current player's access token into their header map before they make a request.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Base class for blocking JSON requests against a URL given by the subclass.
 */
public abstract class JSONRequester {

    public static final String TAG = "JSONRequester";
    private Map<String, String> headers;

    public JSONRequester() {}

    public JSONRequester(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * getUrl is called during requestJson, so subclass constructors must set the fields it reads
     * before they make a request.
     */
    public abstract String getUrl();

    public JSONObject requestJson() {
        return requestJson(null, null);
    }

    public JSONObject requestJson(JSONObject requestJson) {
        return requestJson(requestJson, null);
    }

    public JSONObject requestJson(Integer method) {
        return requestJson(null, method);
    }

    /**
     * A null method uses the request constructor that takes no method argument; a non-null value,
     * such as Request.Method.PUT, is passed through.
     */
    public JSONObject requestJson(JSONObject requestJson, Integer method) {
        String url = getUrl();
        if (TextUtils.isEmpty(url)) {
            CCLogger.warn(TAG, "requestJson", "Unable to request json - url is not defined.");
            return null;
        }
        JSONObject json = null;
        if (NetworkAvailabilityCheck.isNetworkAvailable()) {
            // The same future is both the success listener and the error listener, so get either
            // returns the response or throws ExecutionException wrapping the Volley error.
            RequestFuture<JSONObject> requestFuture = RequestFuture.newFuture();

            NetworkQueue.CCJsonObjectRequest request = method != null ?
                new NetworkQueue.CCJsonObjectRequest(method, url, requestJson, requestFuture, requestFuture) :
                new NetworkQueue.CCJsonObjectRequest(url, requestJson, requestFuture, requestFuture);

            // The stored header map is read each time a request is made, so changes made to a
            // shared static map later still affect requests sent afterwards.
            if (headers != null && !headers.isEmpty()) {
                request.addAllHeaders(headers);
            }
            NetworkQueue.getInstance().addToRequestQueue(request);

            try {
                // requestFuture.get() is a blocking call, so let's block for 30s
                // until we get a response, or we timeout.
                json = requestFuture.get(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                CCLogger.error(TAG, "requestJson", "Unable to request json from " + url +
                    " - request was interrupted.", e);
            } catch (ExecutionException e) {
                CCLogger.error(TAG, "requestJson", "Unable to request json from " + url +
                    " - error during execution.", e);
            } catch (TimeoutException e) {
                CCLogger.error(TAG, "requestJson", "Unable to request json from " + url +
                    " - network request timed out after 30 seconds.", e);
            }
        } else {
            CCLogger.warn(TAG, "requestJson", "Unable to request json from " +
                url +" - network is not available.");
        }
        return json;
    }

    /**
     * Updates the headers map to include the current player's access token
     *
     * @return false if there is no current player
     */
    protected static boolean setAccessTokenHeader(
        ContentResolver resolver,
        String eventOid,
        Map<String, String> header) {

        // The cached current player is reused only when it exists, is not local and belongs to the
        // requested event. In any other case the player is loaded again for eventOid; for example,
        // a cached player from event "A" with a request for "B" is reloaded.
        Player currentPlayer = Player.getCurrentPlayer();
        currentPlayer = currentPlayer != null && !Boolean.TRUE.equals(currentPlayer.isLocal()) && eventOid != null && eventOid.equals(currentPlayer.getEventOid()) ?
            currentPlayer : Player.loadCurrentPlayer(resolver, eventOid);

        if (currentPlayer == null) {
            // Removes the token so that a token left by an earlier player is not sent in a shared
            // header map.
            header.remove("Access-Token");
            return false;
        }

        header.put("Access-Token", currentPlayer.getAccessToken());
        return true;
    }
}
