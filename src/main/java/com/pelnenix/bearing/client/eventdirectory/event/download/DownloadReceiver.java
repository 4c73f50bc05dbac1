/*
 * Receives broadcasts about one kind of download and forwards them to a delegate. Action names
 * take the form "com.pelnenix.<type>.Download<Step>" for start, update, complete and error. The
 * static getters let a sender build the same names for a given type, and getIntentFilter turns the
 * current action list into the filter used to register the receiver. onReceive reads the
 * "downloadJSONObject" and "progress" extras, parses the JSON, and picks the delegate method by
 * matching the action against these names.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadReceiver extends BroadcastReceiver {
    /**
     * Held weakly so the receiver does not keep its delegate alive; once the delegate is
     * collected, broadcasts are dropped.
     */
    private WeakReference<DownloadReceiverDelegate> _delegate;
    private String _downloadType;
    private String[] _intentFilters;

    public interface DownloadReceiverDelegate {
        void onDownloadComplete(JSONObject downloadJSON);

        void onDownloadError(Exception exception);

        void onDownloadStart(JSONObject downloadJSON) throws JSONException;

        void onDownloadUpdate(JSONObject downloadJSON, int progress) throws JSONException;
    }

    public DownloadReceiver(DownloadReceiverDelegate downloadReceiverDelegate, String downloadType) {
        this._delegate = new WeakReference<>(downloadReceiverDelegate);
        this._downloadType = downloadType;
        // By default the filter covers all four actions for this download type.
        this._intentFilters = new String[]{getStartAction(), getCompleteAction(), getUpdateAction(), getErrorAction()};
    }

    /**
     * Replaces the whole list. It only takes effect through the next getIntentFilter call, so it
     * must come before registration.
     */
    public void setIntentActionFilters(String... actions) {
        this._intentFilters = actions;
    }

    protected DownloadReceiverDelegate getDelegate() {
        if (this._delegate == null) {
            return null;
        }
        return this._delegate.get();
    }

    /**
     * For a non-null type this must equal the static getStartAction with the same type, or the
     * sender's broadcasts won't reach the start branch; the other instance getters pair with their
     * static versions the same way.
     */
    public String getStartAction() {
        String downloadType = this._downloadType;
        if (downloadType != null) {
            return "com.pelnenix." + downloadType + ".DownloadStart";
        }
        return "com.pelnenix..DownloadStart";
    }

    public String getUpdateAction() {
        String downloadType = this._downloadType;
        if (downloadType != null) {
            return "com.pelnenix." + downloadType + ".DownloadUpdate";
        }
        return "com.pelnenix..DownloadStart";
    }

    public String getCompleteAction() {
        String downloadType = this._downloadType;
        if (downloadType != null) {
            return "com.pelnenix." + downloadType + ".DownloadComplete";
        }
        return "com.pelnenix..DownloadStart";
    }

    public String getErrorAction() {
        String downloadType = this._downloadType;
        if (downloadType != null) {
            return "com.pelnenix." + downloadType + ".DownloadError";
        }
        return "com.pelnenix..DownloadError";
    }

    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        for (String action : this._intentFilters) {
            intentFilter.addAction(action);
        }
        return intentFilter;
    }

    public static String getStartAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadStart";
    }

    public static String getUpdateAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadUpdate";
    }

    public static String getCompleteAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadComplete";
    }

    public static String getErrorAction(String downloadType) {
        return "com.pelnenix." + downloadType + ".DownloadError";
    }

    public void onReceive(Context context, Intent intent) {
        if (getDelegate() != null && intent != null && intent.getExtras() != null) {
            // Bundle.getInt gives 0 when "progress" is missing.
            int progress = intent.getExtras().getInt("progress");
            String jsonString = intent.getExtras().getString("downloadJSONObject");
            try {
                JSONObject downloadJSON = null;
                if (jsonString != null) {
                    downloadJSON = JSONObjectInstrumentation.init(jsonString);
                }
                if (intent.getAction() != null) {
                    // Start, complete and update need parsed JSON; a non-error action that matches
                    // none of the three is dropped here without a log.
                    if (downloadJSON != null && !intent.getAction().contentEquals(getErrorAction())) {
                        if (intent.getAction().contentEquals(getStartAction())) {
                            getDelegate().onDownloadStart(downloadJSON);
                        } else if (intent.getAction().contentEquals(getCompleteAction())) {
                            if (getDelegate() != null) {
                                getDelegate().onDownloadComplete(downloadJSON);
                            }
                        } else if (intent.getAction().contentEquals(getUpdateAction())) {
                            getDelegate().onDownloadUpdate(downloadJSON, progress);
                        }
                    } else if (intent.getAction().contentEquals(getErrorAction())) {
                        getDelegate().onDownloadError(intent.getExtras().get("exception") instanceof Exception ? (Exception) intent.getExtras().get("exception") : null);
                    } else {
                        CCLogger.warn("DownloadReceiver:onReceive not implemented for action type " + intent.getAction());
                    }
                }
            } catch (JSONException e) {
                CCLogger.error("DownloadReceiver:onReceive failed to parse JSON event " + e.getMessage());
            }
        }
    }
}
