package com.pelnenix.bearing.net.httpclient;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.CCLogger;

/**
 * Handles the process of taking a request and dispatching a callback.
 */
public abstract class HttpDispatch {

    /**
     * Used as the log tag when a callback class cannot be loaded.
     */
    private static final String TAG = HttpDispatch.class.getSimpleName();

    /**
     * HttpRequest implementations pass in the specific callback they want to get called into this.
     */
    public abstract void dispatch(Class <? extends Callback> callbackClass);

    /**
     * Takes a fully-qualified class name of a class that extends Callback, and dynamically
     * loads and instantiates an instance of that class. Returns null if the class can't be loaded
     * or if the argument isn't the name of a valid Callback.
     */
    static Callback getCallbackFromName(String callbackClassName) {
        // A null or empty name returns null without logging.
        if (TextUtils.isEmpty(callbackClassName)) {
            return null;
        }
        try {
            // The class needs an accessible no-argument constructor. A loadable class that is not
            // a Callback yields null without a log entry.
            Object instance = Class.forName(callbackClassName).newInstance();
            if (instance instanceof Callback) {
                return (Callback) instance;
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            CCLogger.error(TAG, "getCallbackFromName", "Error loading callback " + callbackClassName, e);
        }
        return null;
    }

    /**
     * Client code is called through onComplete or onError.
     */
    public static class Callback {
        /**
         * Default is a no-op; subclasses override only what they need.
         */
        public void onComplete(HttpRequestDetails request, JsonHttpResult result, boolean isRetry) {
        }

        public void onError(HttpRequestDetails request, ErrorHttpResult error, boolean isRetry) {
        }

        /**
         * Return true to accept the callback may be repeated later. Return false if you
         * really want to never see this callback again.
         */
        public boolean shouldRetry(HttpRequestDetails request, ErrorHttpResult error) {
            // error must be non-null. Only the transient or auth-related codes listed below ask
            // for a retry, and no HubError means no retry.
            HubError hubError = error.error;
            if (hubError == null) {
                return false;
            }
            switch (hubError.getStatusCode()) {
                case DEVICE_OFFLINE:
                case NETWORK_REQUEST_TIMEOUT:
                case CONNECT_EXCEPTION:
                case GATEWAY_TIMEOUT:
                case IMAGE_UPLOAD_TIMEOUT:
                case UNAUTHORIZED_REQUEST:
                    return true;
                default:
                    return false;
            }
        }
    }
}
