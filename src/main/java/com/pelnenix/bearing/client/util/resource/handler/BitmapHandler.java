/*
 * Turns a loadable into a Drawable by asking registered providers in the order they were added,
 * and falls back to a substitute loadable when a provider yields nothing. Both load paths pick a
 * provider with getProviderForLoadable, then on failure use getPending to build the substitute: an
 * existing fallback, an array with missing children replaced, or the handler's default. Providers
 * are bound to the handler when added and told to finish on close.
 */
package com.pelnenix.bearing.client.util.resource.handler;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.BaseLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.SingleDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.provider.ILoadableProvider;
import com.pelnenix.util.CCLogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BitmapHandler implements ILoadableHandler, Closeable {

    private static final String TAG = BitmapHandler.class.getSimpleName();

    /**
     * Order matters: the first matching provider wins, so earlier additions take priority.
     */
    final ArrayList<ILoadableProvider> _providers = new ArrayList<>();
    private ResLoadable _defaultLoadable;
    private IDrawableProcessor _defaultProcessor;

    public BitmapHandler() {
        super();
    }

    public BitmapHandler(ResLoadable defaultLoadable) {
        this();
        _defaultLoadable = defaultLoadable;
    }

    public ILoadable getDefault() {
        return _defaultLoadable;
    }

    /**
     * Created once and shared by every load call that passes a null processor.
     */
    IDrawableProcessor getDefaultProcessor() {
        if (_defaultProcessor == null) {
            _defaultProcessor = new SingleDrawableProcessor();
        }
        return _defaultProcessor;
    }

    /**
     * A null view skips the deferred-load check, so the two-argument path only needs
     * canProvideBitmap to pass; null is returned when no provider qualifies.
     */
    ILoadableProvider getProviderForLoadable(ILoadable loadable, View view, IDrawableProcessor processor) {
        for (ILoadableProvider bitmapProvider : _providers) {
            if (bitmapProvider.canProvideBitmap(loadable, processor)) {
                if ((view == null) || bitmapProvider.canLoadViewLater(view)) {
                    return bitmapProvider;
                }
            }
        }
        return null;
    }

    /**
     * Example: an array [A present, null, B missing] becomes [A, null, pending of B], and B is
     * also requested through the two-argument load. An empty array leaves the list empty and
     * yields the default instead, as does a PendingLoadable whose fallback is missing.
     */
    ILoadable getPending(ILoadable loadable, IDrawableProcessor processor) {
        if (loadable instanceof PendingLoadable) {
            if (((PendingLoadable) loadable).getFallback() != null && ((PendingLoadable) (loadable)).getFallback().exists()) {
                return ((PendingLoadable) (loadable)).getFallback();
            }
        }

        if (loadable instanceof ArrayLoadable) {
            ArrayLoadable arrayLoadable = (ArrayLoadable) loadable;
            ILoadable[] list = arrayLoadable.getLoadables();
            List<ILoadable> pendingList = new LinkedList<>();
            for (int i = 0; i < arrayLoadable.getLoadables().length; i++) {
                ILoadable child = list[i];
                if (child == null) {
                    pendingList.add(null);
                } else if (child.exists()) {
                    pendingList.add(child);
                } else {
                    ILoadable pending = getPending(child, processor);
                    pendingList.add(pending);
                    load(child, null);
                }
            }
            if (!pendingList.isEmpty()) {
                return new ArrayLoadable(processor, pendingList.toArray(new ILoadable[pendingList.size()]));
            }
        }

        return _defaultLoadable;
    }

    @Override
    public Drawable load(ILoadable loadable, View view, IDrawableProcessor processor) {
        // With no providers registered, every load returns null before any substitute is tried.
        if (_providers.isEmpty()) {
            return null;
        }
        Drawable drawable = null;
        if (processor == null) {
            processor = getDefaultProcessor();
        }
        ILoadableProvider provider = getProviderForLoadable(loadable, view, processor);
        if (provider != null) {
            drawable = provider.load(loadable, view, processor);
        }

        if ((drawable == null) && loadable != null) {
            if (view == null) {
                return null;
            }

            ILoadable pending = getPending(loadable, processor);
            if (pending != null) {
                // A substitute that is not present yet is logged and abandoned rather than loaded.
                if (!pending.exists()) {
                    CCLogger.error(TAG, "load: called for pending but pending doesn't exist! pending=" + pending);
                    return null;
                }
                drawable = load(pending, view, processor);
            }
        }
        return drawable;
    }

    @Override
    public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
        return load(loadable, processor, true);
    }

    /**
     * attemptFetch limits the fallback to one level: the substitute load is called with false, so
     * a failing substitute returns null instead of recursing again. Unlike the view overload, the
     * substitute is only tried when a provider was found.
     */
    private Drawable load(ILoadable loadable, IDrawableProcessor processor, boolean attemptFetch) {
        if (_providers.isEmpty()) {
            return null;
        }
        Drawable drawable = null;
        if (processor == null) {
            processor = getDefaultProcessor();
        }
        ILoadableProvider provider = getProviderForLoadable(loadable, null, processor);
        if (provider != null) {
            drawable = provider.load(loadable, processor);

            if (drawable == null) {
                ILoadable pending = getPending(loadable, processor);
                if (attemptFetch) {
                    drawable = load(pending, processor, false);
                }
            }
        } else {
            CCLogger.warn(TAG, "getDrawable",
                    "no IBitmapProviders can provide bitmap for loadable " + loadable);
        }
        return drawable;
    }

    @Override
    public boolean needsFetching(ILoadable loadable) {
        // True only for a non-null loadable that is neither bundled nor already present.
        return loadable != null && !loadable.isBundled() && !loadable.exists();
    }

    public void addProvider(ILoadableProvider bitmapProvider) {
        // Duplicates are ignored so a provider is never consulted twice in one search.
        if (!_providers.contains(bitmapProvider)) {
            bitmapProvider.setHandler(this);
            _providers.add(bitmapProvider);
        }
    }

    @Override
    public void close() throws IOException {
        // Providers stay registered after close; only the default loadable is dropped.
        for (ILoadableProvider bitmapProvider : _providers) {
            bitmapProvider.onFinish();
        }
        _defaultLoadable = null;
    }

    /**
     * Reload when nothing is shown yet, or when what is shown came from a BaseLoadable marked as a
     * fallback, so the real image can replace it.
     */
    public static boolean shouldReloadImage(Drawable drawable, ILoadable loadable) {
        return drawable == null || (loadable != null && loadable instanceof BaseLoadable && ((BaseLoadable) loadable).isFallback());
    }
}
