/*
 * Extends the callback-based view model so that it tracks changes to a content URI and to local
 * broadcasts. Setting a URI registers a content observer on it. If a subclass supplies an intent
 * filter, a local broadcast receiver is registered as well. Both are created lazily and kept in
 * fields, so onCleared can unregister them. A content change only raises the contentChanged flag,
 * and broadcasts are passed to onBroadcastReceived, which leaves the reload decision to
 * subclasses.
 */
package com.pelnenix.arch.lifecycle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

public class ObservedViewModel<D> extends ViewModel<D> {
    public static final String TAG = ObservedViewModel.class.getSimpleName();
    protected boolean enableReloadWhenContentChanged = false;
    protected ContentObserver contentObserver;
    protected BroadcastReceiver broadcastReceiver;
    /**
     * Set by onContentChanged and reset only in onCleared, so subclasses can check it to decide
     * whether data needs reloading.
     */
    protected boolean contentChanged = false;
    private Uri observedUri;

    public void setObservedUri(Uri observedUri) {
        this.observedUri = observedUri;
        // The broadcast receiver is registered here too, even though it does not depend on the
        // URI.
        registerBroadcastReceiverAndContentObserver();
    }

    public void setEnableReloadWhenContentChanged(boolean enableReloadWhenContentChanged) {
        this.enableReloadWhenContentChanged = enableReloadWhenContentChanged;
    }

    private void registerBroadcastReceiverAndContentObserver() {
        // A null or empty URI skips only the content observer; the broadcast receiver below can
        // still be registered.
        if(observedUri != null && !TextUtils.isEmpty(observedUri.toString())) {
            try {
                ApplicationDelegate.getContext().getContentResolver().registerContentObserver(observedUri, false, getContentObserver());
            } catch (IllegalArgumentException e) {
                // An invalid URI is logged instead of thrown, so the receiver registration still
                // runs afterwards.
                CCLogger.error(TAG, "registerBroadcastReceiverAndContentObserver", String.format("Invalid Uri(%s) used for observer", observedUri), e);
            }
        }
        IntentFilter intentFilter = getBroadcastIntentFilter();
        if (intentFilter != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .registerReceiver(getBroadcastReceiver(), intentFilter);
        }
    }

    private ContentObserver getContentObserver() {
        if(contentObserver == null) {
            // A Handler created with no arguments binds to the calling thread's Looper, so this
            // must be built on a thread that has one, and onChange is delivered on that thread.
            contentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    super.onChange(selfChange, uri);
                    onContentChanged();
                }
            };
        }
        return contentObserver;
    }

    /**
     * Returning null, as this default does, means no broadcast receiver is registered; subclasses
     * override it to listen.
     */
    protected IntentFilter getBroadcastIntentFilter() {
        return null;
    }

    private BroadcastReceiver getBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onBroadcastReceived(context, intent);
                }
            };
        }
        return broadcastReceiver;
    }

    protected void onBroadcastReceived(Context context, Intent intent){
    }

    private void unregisterBroadcastReceiverAndContentObserver() {
        if(contentObserver != null) {
            ApplicationDelegate.getContext().getContentResolver().unregisterContentObserver(contentObserver);
        }
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext())
                    .unregisterReceiver(broadcastReceiver);
            // Clearing the field lets a later registration build a fresh receiver instead of
            // reusing the unregistered one.
            broadcastReceiver = null;
        }
    }

    protected void onContentChanged() {
        contentChanged = true;
    }

    @CallSuper
    @Override
    public void onCleared() {
        super.onCleared();
        unregisterBroadcastReceiverAndContentObserver();
        // Reset so that a pending change does not carry over once the model is cleared.
        contentChanged = false;
    }
}
