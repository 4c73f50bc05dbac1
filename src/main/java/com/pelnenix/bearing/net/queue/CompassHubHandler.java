package com.pelnenix.bearing.net.queue;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpSyncHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CallbackRequestFactory;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.cvent.oss.android.util.ThreadUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends create, update and delete requests for sync objects. Anything that cannot be sent now is
 * queued with SynchronizationClient.
 */
public class CompassHubHandler {

    private static final String TAG = CompassHubHandler.class.getSimpleName();

    private void doRequest(int httpMethod, String url, HttpClientResultCallback callback, JSONObject body) {
        doRequest(httpMethod, url, callback, body, new HashMap<>());
    }

    private void doRequest(int httpMethod, String url, HttpClientResultCallback callback, JSONObject body, Map<String, String> headers) {
        NetworkQueue.CallbackRequest request = CallbackRequestFactory.createRequest(httpMethod, url, callback, body);
        request.addAllHeaders(headers);
        // These requests keep Volley's default retry count with an 8000 ms timeout, unlike the
        // single-attempt VolleyHttpRequest.
        request.setRetryPolicy(new DefaultRetryPolicy(8000,
                                                      DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                                                      DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    /**
     * Perform a DELETE request to the server.
     * <p/>
     * If request is not handled synchronously, it will add the operation to the {@code SynchronizationClient}.
     * @param url url to send the DELETE to
     * @param syncObject the object to be DELETEd from the server
     * @return false if the request was handled later, true if it was sent.
     */
    public boolean doDelete(String url, SyncObject syncObject) {
        // The deletion is recorded locally before any network check. A save failure is only
        // logged, and the delete still goes ahead.
        DeletedItem deletedItem = DeletedItem.from(syncObject);
        try {
            deletedItem.save();
        } catch (Exception e) {
            CCLogger.error(TAG, "doDelete", String.format("Error saving deleted item [deletedItem=%s]. Error message = %s", deletedItem, e.getLocalizedMessage()), e);
        }

        QueuedShareItem upSyncItem = new QueuedShareItem(QueuedShareItem.Method.DELETE, url, syncObject);
        // No callback is passed, so a queued delete reports its error to nobody.
        boolean handledLater = handleLater(null, upSyncItem);
        if (!handledLater) {
            doRequest(Request.Method.DELETE, url, null, upSyncItem.toJSON());
        }
        return !handledLater;
    }

    /**
     * Perform an update request to the server (PUT).
     * <p/>
     * If request is not handled synchronously, it will add the operation to the {@code SynchronizationClient}.
     * @param url url to PUT to
     * @param syncObj the object to be edited on the server
     * @param callbackHandler Callback that gets executed upon the completion of the request.
     * @return false if the request was handled later, true if it was sent.
     */
    public boolean doUpdate(String url, SyncObject syncObj, HttpClientResultCallback callbackHandler, boolean fullSync) {
        // The body is built before the send-or-queue decision. Objects that are not IUpSyncable
        // are sent with a null body.
        JSONObject body = syncObj instanceof IUpSyncable ? UpSyncHelper.getParamsForSyncObject((IUpSyncable)syncObj, fullSync) : null;
        if (!handleLater(callbackHandler, new QueuedShareItem(QueuedShareItem.Method.PUT, url, syncObj))) {
            doRequest(Request.Method.PUT, url, callbackHandler, body);
            return true;
        }
        return false;
    }

    public void doCreate(String url, final SyncObject syncObj) {
        doCreate(url, syncObj, null);
    }

    /**
     * Perform a creation request to the server.
     * <p/>
     * If request is not handled synchronously, it will add the operation to the {@code SynchronizationClient}.
     * @param url             url to POST to
     * @param syncObject      the object to be sent to the server
     * @param callbackHandler Callback that gets executed upon the completion of the request.
     * @return false if the request was handled later, true if it was sent.
     */
    public boolean doCreate(String url, final SyncObject syncObject, HttpClientResultCallback callbackHandler) {
        JSONObject body = syncObject instanceof IUpSyncable ? UpSyncHelper.getParamsForSyncObject((IUpSyncable)syncObject, false) : null;
        boolean handledLater = handleLater(callbackHandler, new QueuedShareItem(QueuedShareItem.Method.POST, url, syncObject));
        if (handledLater) {
            return false;
        }

        doRequest(Request.Method.POST, url, callbackHandler, body);
        return true;
    }

    /**
     * Returns true when the item cannot be sent now: offline, not authenticated, or blocked. In
     * that case the callback receives the error on the main thread and the item is queued for
     * upsync. The caller must then not send it itself.
     */
    protected boolean handleLater(HttpClientResultCallback httpClientCallback, final QueuedShareItem upSyncItem) {

        boolean isNetworkAvailable = NetworkAvailabilityCheck.isNetworkAvailable();
        boolean isAuthenticated = AuthenticationHelper.isAuthenticated();
        boolean isBlocked = blockedFromSyncForType(upSyncItem);
        if (!isNetworkAvailable || !isAuthenticated || isBlocked) {
            final HubError hubError = new HubError();
            // Only one reason is reported, checked in order: offline, then unauthenticated, then
            // blocked.
            if (!isNetworkAvailable) {
                hubError.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
            } else if (!isAuthenticated) {
                hubError.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
            } else {
                hubError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                hubError.setHubErrorMessage("Blocked from sync for this type of action.");
            }

            ThreadUtil.runOnMainThread(() -> {
                if (httpClientCallback != null) httpClientCallback.didFinishWithError(hubError);
            });

            // add to sync client
            SynchronizationClient syncClient = SynchronizationClient.getInstance();
            // Every refused item is queued, blocked ones included.
            syncClient.enqueueUpsyncItem(upSyncItem);

            return true;
        }

        return false;
    }

    /**
     * Checks if you can do any edit requests to the server or not. If the item passed in is a Rating and the user is blocked from the current event,
     * it returns true.
     * @param upSyncItem QueuedShareItem that will be passed through to handleLater. Contains the item that is going to be edited, created, or deleted
     * @return true if the user is blocked from the event and the item is a Rating
     */
    private boolean blockedFromSyncForType(QueuedShareItem upSyncItem) {
        // getItem looks the object up in the local database on each call. If the class cannot be
        // resolved it returns null, which is not a Rating, so the item is not blocked.
        return User.getInstance().isBlockedFromEvent(Event.getSelectedEventOid()) && upSyncItem.getItem() instanceof Rating;
    }
}
