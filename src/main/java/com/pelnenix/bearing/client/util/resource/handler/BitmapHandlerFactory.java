/*
 * Builds, on first request, one plain handler and one list handler, each wired with a local
 * provider and then a remote provider created from the stored context. The context is held weakly,
 * and the default loadable is read only when a handler is first made, so setDefaultLoadable must
 * come before the first getter call to take effect.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;

import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.cache.SharedBitmapsCacheInterface;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.provider.LocalLoadableProvider;
import com.pelnenix.bearing.client.util.resource.provider.RemoteLoadableProvider;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;

public class BitmapHandlerFactory {
    
    private static final String TAG = BitmapHandlerFactory.class.getSimpleName();
    
    private ResLoadable defaultLoadable;
    
    /**
     * Marked as a fallback so shouldReloadImage reports images drawn from it as needing reload.
     */
    public void setDefaultLoadable(int resID) {
        this.defaultLoadable = new ResLoadable(resID);
        this.defaultLoadable.setIsFallback(true);
    }

    private ListBitmapHandler listBitmapHandler;
    private BitmapHandler bitmapHandler;
    private WeakReference<Context> contextReference;

    public BitmapHandlerFactory(Context context) {
        super();
        // Weak so the factory does not keep the context alive; each getter checks for null when it
        // builds a handler.
        this.contextReference = new WeakReference<>(context);
    }

    public ListBitmapHandler getListBitmapHandler() {
        if (listBitmapHandler == null) {
            // Cached even when the context is gone, so a list handler made then keeps no providers
            // and its loads return null.
            listBitmapHandler = new ListBitmapHandler(this.defaultLoadable);
            Context context = contextReference.get();
            if (context != null) {
                BitmapsCacheRetainFragment bitmapsCache = null;
                // Unlike getBitmapHandler, a missing shared cache is passed on as null rather than
                // aborting.
                if (context instanceof SharedBitmapsCacheInterface) {
                    bitmapsCache = ((SharedBitmapsCacheInterface) context).getSharedBitmapsCache();
                }
                LocalLoadableProvider localBitmapProvider;
                RemoteLoadableProvider remoteBitmapProvider;
                localBitmapProvider = new LocalLoadableProvider(context, bitmapsCache);
                // Local is added before remote, so it is asked first for every loadable.
                listBitmapHandler.addProvider(localBitmapProvider);
                remoteBitmapProvider = new RemoteLoadableProvider(context);
                listBitmapHandler.addProvider(remoteBitmapProvider);
            } else {
                CCLogger.warn(TAG, "getBitmapHandler: ", "Parent context not available - assets may not load correctly.");
            }
        }
        return listBitmapHandler;
    }

    public BitmapHandler getBitmapHandler() {
        if (bitmapHandler == null) {
            bitmapHandler = new BitmapHandler(this.defaultLoadable);
            Context context = contextReference.get();
            if (context != null) {
                LocalLoadableProvider localBitmapProvider;
                RemoteLoadableProvider remoteBitmapProvider;
                BitmapsCacheRetainFragment bitmapsCache = null;
                if (context instanceof SharedBitmapsCacheInterface) {
                    bitmapsCache = ((SharedBitmapsCacheInterface) context).getSharedBitmapsCache();
                    // The half-built handler is discarded rather than cached, so a later call
                    // retries once the shared cache exists.
                    if (bitmapsCache == null) {
                        // shared cache not available - return null
                        bitmapHandler = null;
                        return null;
                    }
                }
                localBitmapProvider = new LocalLoadableProvider(context, bitmapsCache);
                bitmapHandler.addProvider(localBitmapProvider);
                remoteBitmapProvider = new RemoteLoadableProvider(context);
                bitmapHandler.addProvider(remoteBitmapProvider);
            } else {
                CCLogger.warn(TAG, "getBitmapHandler: ", "Parent context not available - assets may not load correctly.");
            }
        }
        return bitmapHandler;
    }

}
