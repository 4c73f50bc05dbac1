/*
 * Holds the latest data of type D and passes each new result to an optional callback together with
 * the previous value; onCleared detaches the callback.
 */
package com.pelnenix.arch.lifecycle;

import android.support.annotation.CallSuper;

public class ViewModel<D> {

    protected ViewModelCallbacks<D> callback;
    protected D data;

    protected void deliverResult(D newData) {
        if (callback != null) {
            // Runs before data is replaced, so the callback receives both the old and the new
            // value.
            callback.onLoadFinished(data, newData);
        }
        data = newData;
    }

    public void setCallback(ViewModelCallbacks<D> callback) {
        this.callback = callback;
    }

    public void clearCallback() {
        callback = null;
    }

    @CallSuper
    public void onCleared() {
        clearCallback();
    }

    public interface ViewModelCallbacks<D> {
        public void onLoadFinished(D oldData, D newData);
    }
}
