/*
 * Base for loader callbacks that pass finished and reset loads on to an FTSCallback. Subclasses
 * supply the loader id and restoreLoader, and they also supply onCreateLoader from
 * LoaderCallbacks. Context and callback come from a constructor or from the setters. Both
 * forwarding methods do nothing while the callback is null.
 */
package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

/**
 * A common LoaderHandler interface class
 */
public abstract class BaseLoaderHandler<T> implements Parcelable, LoaderManager.LoaderCallbacks<T> {

    private FTSCallback callback;
    private Context context;

    /**
     * Reads nothing from the parcel, so callback and context stay null until the setters are
     * called.
     */
    public BaseLoaderHandler(Parcel in) {}

    public BaseLoaderHandler(FTSCallback callback) {
        this.callback = callback;
    }

    public BaseLoaderHandler(Context context, FTSCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * @return the context
     */
    protected Context getContext() {
        return context;
    }

    public void setCallback(FTSCallback callback) {
        this.callback = callback;
    }

    /**
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader,
     *      java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<T> loader, T data) {
        // Without a callback, the loaded data is dropped.
        if (this.callback != null) {
            this.callback.onLoaderResult(data);
        }
    }

    /**
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<T> loader) {
        if (this.callback != null) {
            this.callback.onLoaderReset();
        }
    }

    /**
     * Restore the reference to the current loader
     *
     * @param loader
     *            the loader
     */
    public abstract boolean restoreLoader(BaseModelLoader loader);

    /**
     * Id for this loader.
     *
     * @return int
     */
    public abstract int getLoaderID();

}
