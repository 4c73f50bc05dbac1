/*
 * Replays HTTP requests saved for one event on a repeating background timer and hands each outcome
 * to the callback class named in the saved entry. startRetryTask keeps a single static timer and
 * task and replaces any earlier pair. Each run reads the saved entries, resends them one at a time
 * with a blocking wait, and deletes each entry once it is handled. Callbacks are posted to the
 * main looper with isRetry set to true.
 */
package com.pelnenix.bearing.net.httpclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HttpRetryTask extends TimerTask {
    private static final String TAG = HttpRetryTask.class.getSimpleName();

    private final String eventOid;
    /**
     * Static, so starting a task for another event cancels and replaces the current one.
     */
    private static HttpRetryTask retryTask;
    private static Timer retryTimer;

    private Handler callbackHandler;

    public HttpRetryTask(String eventOid) {
        // Bound to the main looper, so callback methods run on the UI thread rather than the timer
        // thread.
        this.callbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ((CallbackIntention)msg.obj).process();
                return true;
            }
        });
        this.eventOid = eventOid;
    }

    public static void startRetryTask(String eventOid) {
        if(retryTimer != null) {
            stopRetryTask();
        }
        // A daemon timer, so it does not keep the process alive on its own.
        retryTimer = new Timer(true);
        retryTask = new HttpRetryTask(eventOid);

        // runs immediately, then every 60 seconds
        retryTimer.schedule(retryTask, 0, 60 * 1000);
    }

    public static void stopRetryTask() {
        if(retryTask != null) {
            retryTask.cancel();
            retryTask = null;
        }
        if(retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
    }

    @Override
    public void run() {
        // The whole pass is skipped while offline; the next tick tries again.
        if (! NetworkAvailabilityCheck.isOnline()) {
            return;
        }
        List<CachedHttpRetry> entries = CachedHttpRetry.entries(ApplicationDelegate.getContext(), eventOid);
        for (CachedHttpRetry retryItem: entries) {
            HttpRequest request = CompassHttpClient.recreateRequest(retryItem);
            HttpResult result = request.waitForResponse();
            HttpDispatch.Callback callback = HttpDispatch.getCallbackFromName(retryItem.callbackClassName());
            // Applies to error results only. A callback that asks for a retry ends this pass,
            // leaving that entry and every later one for the next run.
            if((result instanceof ErrorHttpResult) && callback != null) {
                // keep the entry and stop this pass if the callback wants another attempt
                if(callback.shouldRetry(request, (ErrorHttpResult) result)) {
                    return;
                }
            }
            // An entry whose callback class cannot be loaded is still deleted, just without any
            // notification.
            if(callback != null) {
                callbackHandler.sendMessage(Message.obtain(callbackHandler, 0, new CallbackIntention(callback, request, result)));
            }
            retryItem.delete(ApplicationDelegate.getContext());
        }
    }

    private static class CallbackIntention {
        private HttpDispatch.Callback callback;
        private HttpRequest request;
        private HttpResult result;

        CallbackIntention(HttpDispatch.Callback callback, HttpRequest request, HttpResult result) {
            this.callback = callback;
            this.request = request;
            this.result = result;
        }

        /**
         * A result that is neither an error nor JSON triggers no callback. Exceptions thrown by
         * the callback are logged, so they never escape the main-thread handler.
         */
        void process() {
            try {
                if (result instanceof ErrorHttpResult) {
                    this.callback.onError(this.request, (ErrorHttpResult) result, true);
                } else if (result instanceof JsonHttpResult) {
                    this.callback.onComplete(this.request, (JsonHttpResult) result, true);
                }
            } catch(Exception e) {
                CCLogger.error(TAG, "processCallback", "Crash in network response handler", e);
            }
        }
    }
}
