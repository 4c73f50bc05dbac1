/*
 * Extends the base handler so list rows always get something to show: while paused, or when the
 * normal load yields null, the handler's default loadable is loaded instead. It registers itself
 * as each provider's callback, which lets providers ask getDefaultBitmap for a placeholder bitmap;
 * that default is decoded once and cached until close.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ILoadableProvider;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ListBitmapHandler extends BitmapHandler implements IProviderCallback {

    private static final String TAG = ListBitmapHandler.class.getSimpleName();

    /**
     * Decoded lazily from the default resource and reused across calls.
     */
    Bitmap _defaultBitmap;
    AtomicBoolean _paused = new AtomicBoolean();

    public ListBitmapHandler(ResLoadable defaultLoadable) {
        super(defaultLoadable);
    }

    public boolean isPaused() {
        return _paused.get();
    }

    @Override
    public void addProvider(ILoadableProvider bitmapProvider) {
        super.addProvider(bitmapProvider);
        // Runs even when super.addProvider skipped a duplicate, so a repeated provider just gets
        // the same callback again.
        bitmapProvider.setCallback(this);
    }

    @Override
    public Drawable load(ILoadable loadable, View view, IDrawableProcessor processor) {
        if (processor == null) {
            processor = getDefaultProcessor();
        }
        if (_paused.get()) {
            // Calls the base two-argument load directly so the pause and default checks are not
            // re-entered.
            return super.load(getDefault(), processor);
        } else {
            Drawable drawable = super.load(loadable, view, processor);
            if (drawable == null) {
                return super.load(getDefault(), processor);
            } else {
                return drawable;
            }
        }
    }

    @Override
    public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
        if (processor == null) {
            processor = getDefaultProcessor();
        }
        if (_paused.get()) {
            return super.load(getDefault(), processor);
        } else {
            Drawable drawable = super.load(loadable, processor);
            if (drawable == null) {
                return super.load(getDefault(), processor);
            } else {
                return drawable;
            }
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        _defaultBitmap = null;
    }

    // IProviderCallback
    @Override
    public Bitmap getDefaultBitmap(Context context, ILoadable loadable) {

        // Zero means no resource; it stays zero when there is no default loadable.
        int fallbackId = 0;
        if (loadable instanceof PendingLoadable) {
            PendingLoadable pendingLoadable = (PendingLoadable) loadable;
            ILoadable fallback = pendingLoadable.getFallback();
            if (fallback instanceof ResLoadable) {
                fallbackId = pendingLoadable.getFallback().getId();
                // A fallback id of zero or below falls through to the shared default bitmap below.
                // This bitmap is decoded on every call and not cached.
                if (fallbackId > 0) {
                    try {
                        return BitmapFactoryInstrumentation.decodeResource(context.getResources(), fallbackId);
                    } catch (OutOfMemoryError e) {
                        CCLogger.error(TAG, "getDefaultBitmap decode ResLoadable fallbackId = " + fallbackId,
                                " Skipping decode resource - out of memory.", e);
                        System.gc();
                        return null;
                    }
                }
            } else if (fallback != null && fallback.exists()) {
                // Only a BitmapDrawable can supply a Bitmap; any other drawable type or null gives
                // null.
                if (!(load(fallback, null) instanceof BitmapDrawable)) {
                    return null;
                }
                BitmapDrawable bitmapDrawable = (BitmapDrawable) load(fallback, null);

                if (bitmapDrawable != null) {
                    return bitmapDrawable.getBitmap();
                }
            } else {
                // fallback was null or didn't exist
                return null;
            }
        }

        if (getDefault() != null) {
            fallbackId = getDefault().getId();
        }
        // Non-pending loadables, and pending ones whose resource fallback has no positive id,
        // share this cached bitmap.
        if (_defaultBitmap == null) {
            try {
                _defaultBitmap = BitmapFactoryInstrumentation.decodeResource(context.getResources(), fallbackId);
            } catch (OutOfMemoryError e) {
                CCLogger.error(TAG, "getDefaultBitmap decode defaultBitmap fallbackId = " + fallbackId,
                        "Skipping decode resource - out of memory.", e);
                System.gc();
                _defaultBitmap = null;
            }
        }
        return _defaultBitmap;
    }
}
