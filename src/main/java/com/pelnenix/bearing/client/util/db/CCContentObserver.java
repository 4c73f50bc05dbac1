/*
 * Registers and unregisters a ContentObserver with a context's ContentResolver; a weakly held
 * wrapper supplies both the context and the observer. registerSelf and unregisterSelf each fetch
 * the wrapper, its context and its observer afresh. When any of them is missing, they log a
 * warning and return without acting. The resolver unregisters by observer instance, so
 * unregistering removes the registration only when getContentObserver returns the same object both
 * times.
 */
package com.pelnenix.bearing.client.util.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

public class CCContentObserver
{
    private static final String TAG = CCContentObserver.class.getSimpleName();

    @SuppressWarnings("WeakerAccess")
    public interface ContentObserverWrapper
    {
        Context getContext();
        ContentObserver getContentObserver();
    }

    /**
     * Weak, so this helper does not keep the wrapper, or the context it exposes, alive; once the
     * wrapper is collected, both methods only log.
     */
    public WeakReference<ContentObserverWrapper> wrapper;

    public CCContentObserver(ContentObserverWrapper wrapper)
    {
        super();
        this.wrapper = new WeakReference<>(wrapper);
    }

    public void registerSelf(Uri uri, boolean notifyForDescendents)
    {
        if (uri == null)
        {
            CCLogger.warn(TAG, "registerSelf", "Unable to register content observer for null uri.");
            return;
        }

        ContentObserverWrapper wrapper = this.wrapper.get();
        if (wrapper == null)
        {
            CCLogger.warn(TAG, "registerSelf", "Unable to register content observer: reference to wrapped content observer lost.");
            return;
        }

        Context context = wrapper.getContext();
        if (context == null)
        {
            CCLogger.warn(TAG, "registerSelf", "Unable to register content observer for null context.");
            return;
        }

        ContentObserver contentObserver = wrapper.getContentObserver();
        if (contentObserver == null)
        {
            CCLogger.warn(TAG, "registerSelf", "Unable to register null content observer.");
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        // With notifyForDescendents true, changes to URIs below this one are also delivered, for
        // example events/abc when registered on events.
        contentResolver.registerContentObserver(uri, notifyForDescendents, contentObserver);
    }

    public void unregisterSelf()
    {
        ContentObserverWrapper wrapper = this.wrapper.get();
        if (wrapper == null)
        {
            CCLogger.warn(TAG, "unregisterSelf", "Unable to unregister content observer: reference to wrapped content observer lost.");
            return;
        }

        Context context = wrapper.getContext();
        if (context == null)
        {
            CCLogger.warn(TAG, "unregisterSelf", "Unable to unregister content observer for null context.");
            return;
        }

        ContentObserver contentObserver = wrapper.getContentObserver();
        if (contentObserver == null)
        {
            CCLogger.warn(TAG, "unregisterSelf", "Unable to unregister null content observer.");
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.unregisterContentObserver(contentObserver);
    }
}
