package com.pelnenix.bearing.client.eventguide.list.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

/**
 * Holds two references. newModelRef is the model waiting to load; ongoingModel is the last
 * delivered one. A delivery moves the first into the second and clears it.
 */
public class BaseModelLoader extends AsyncTaskLoader<CursorModel<?>> {
    private static final String TAG = BaseModelLoader.class.getSimpleName();
    /**
     * When this observer fires, it calls onContentChanged, which queues a reload.
     */
    final Loader.ForceLoadContentObserver observer;
    private CursorModel<?> ongoingModel; // The model that's currently connected
                                         // to the loader
    private CursorModel<?> newModelRef; // The model that is attempting to load
                                        // with the loader
    private LoaderState state = LoaderState.NOT_STARTED;
    private boolean observerFired;

    /**
     * Creates a new BaseModelLoader
     *
     * @param context
     *            A context used to load the model
     * @param model
     *            The model for this loader to monitor
     */
    public BaseModelLoader(Context context, CursorModel<?> model) {
        super(context);

        newModelRef = model;
        observer = new Loader.ForceLoadContentObserver();
    }

    // getters and setters
    public void setObserverFired(boolean flag) {
        observerFired = flag;
    }

    public LoaderState getState() {
        return state;
    }

    public void setState(LoaderState state) {
        this.state = state;
    }

    public CursorModel<?> getOngoingModel() {
        return ongoingModel;
    }

    protected void setOngoingModel(CursorModel<?> ongoingModel) {
        this.ongoingModel = ongoingModel;
    }

    /**
     * When the observer on the loader changes (generally because the loader is
     * running off of the database and the data set has changed) we will reload
     * the data.
     */
    @Override
    public void onContentChanged() {
        // The duplicate is taken before super.onContentChanged so the reload works on a fresh
        // model while the delivered one stays in place. observerFired makes the next delivery
        // close the old cursor even if the models are equal.
        newModelRef = getContentChangedModel();
        setObserverFired(true);

        super.onContentChanged();
    }

    /**
     * Returns null when duplication fails. The base cleanDuplicate always throws, so a subclass
     * must override it or loadInBackground gets nothing to load.
     */
    protected CursorModel<?> getContentChangedModel() {
        CursorModel<?> model = null;

        // Duplicate the ongoing model if there is one, otherwise the model
        // waiting to be loaded.
        try {
            if (ongoingModel != null) {
                model = (CursorModel<?>) ongoingModel.cleanDuplicate();
            } else if (newModelRef != null) {
                model = (CursorModel<?>) newModelRef.cleanDuplicate();
            }
        } catch (CloneNotSupportedException e) {
            CCLogger.error(TAG, "getContentChangedModel", "failed to generate duplicate of model object", e);
        }

        return model;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        setState(LoaderState.LOADING);

        // takeContentChanged also clears the pending-change flag, so each change causes at most
        // one forced load here.
        if (takeContentChanged() || ongoingModel == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        } else {
            // If the current data is still valid, just deliver it again.
            deliverResult(ongoingModel);
        }
    }

    @Override
    public CursorModel<?> loadInBackground() {
        CursorModel<?> model = null;

        if (newModelRef != null) {
            // Wait 500ms before loading.
            try {
                // An interrupted sleep is ignored and the load still runs.
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }

            // The observer is registered only after the load so that the merge cursor exists to
            // attach it to.
            newModelRef.loadWithMore(true);

            registerContentObserver(newModelRef, observer);
            model = newModelRef;
        } else {
            CCLogger.warn(TAG, "loadInBackground", "called to load but modelRef does not exist!");
        }

        return model;
    }

    @Override
    public void deliverResult(CursorModel<?> model) {
        super.deliverResult(model);

        if (isReset()) {
            CCLogger.warn(TAG, "deliverResult", "cursor was reset! ongoingModel=" + ongoingModel);
            if (model != null && model.hasCursor()) {
                model.closeCursor();
                model.didCancelLoad();
            }
            setState(LoaderState.CANCELED);
        } else {
            CursorModel<?> oldModel = ongoingModel;

            ongoingModel = model;
            // Once cleared, a later forceLoad with no content change finds no model and returns
            // null. onStartLoading avoids this by redelivering ongoingModel instead.
            newModelRef = null;   // Clear the model reference now that it's been delivered.

            // Redelivering the same model does not call didFinishLoad again.
            if (ongoingModel != null && !ongoingModel.equals(oldModel)) {
                ongoingModel.didFinishLoad();
            }

            // The old cursor is closed only after the new model has replaced it.
            if (shouldCloseOldModel(model, oldModel)) {
                oldModel.closeCursor();
            }

            setObserverFired(false);
            setState(LoaderState.LOADED);
        }
    }

    /**
     * Example: if the same model is redelivered with no content change, its cursor stays open.
     * After a content change, it is closed even though the models are equal.
     */
    protected boolean shouldCloseOldModel(CursorModel<?> modelRef, CursorModel<?> old) {
        boolean close = false;

        // Close the old model if it doesn't match the new model or a content
        // change has
        // occured. If it is closed don't bother closing it again.
        if (old != null && (!old.equals(modelRef) || observerFired) && !old.isClosed()) {
            close = true;
        }

        return close;
    }

    @Override
    protected void onStopLoading() {
        // Cancelling routes any in-flight result to onCanceled, which closes its cursor.
        super.onStopLoading();

        // Cancel the request
        cancelLoad();
    }

    // If the model has been abandoned unregister the observer just like we
    // would when we cancel the load.
    // However, we know that if this is called it will replace the current model
    // with a new model. Because of this we must not close the model's cursor.
    @Override
    protected void onAbandon() {
        super.onAbandon();
        CursorModel<?> cursorModel = getOngoingModel();

        if (cursorModel != null && cursorModel.hasCursor()) {
            // Detach the cursor from the observer because we no longer need to
            // be notified when the data has changed.
            try {
                Cursor cursor = cursorModel.getMergeCursor();

                cursor.unregisterContentObserver(observer);
            } catch (IllegalStateException e) {
                // Both failures are only logged, and abandoning continues.
                CCLogger.warn(TAG, "onCanceled", "Unable to unregister content observer - the content observer is not yet registered.");
            } catch (IllegalArgumentException e) {
                CCLogger.warn(TAG, "onCanceled", "Unable to unregister content observer - the content observer is null.");
            }
        }
    }

    @Override
    public void onCanceled(CursorModel<?> model) {
        // A cancelled result's cursor is closed unless it is already closed. didCancelLoad is
        // called even when there is no cursor.
        super.onCanceled(model);
        if (model != null) {
            if (model.hasCursor() && !model.isClosed()) {
                model.closeCursor();
            }

            // Notify the model of the request cancellation.
            model.didCancelLoad();
        }
    }

    protected boolean isLoadingOrPaging() {
        return (getState() == LoaderState.LOAD_REQUESTED || getState() == LoaderState.LOADING) ? true : false;
    }

    /*
     * Registers a ContentObserver on the url where our data is stored
     */
    void registerContentObserver(CursorModel<?> model, ContentObserver observer) {
        // Every failure path only logs, so the model is still delivered, just without change
        // notifications.
        if (model == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - model is null.");
        } else if (observer == null) {
            CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - observer is null.");
        } else {
            Uri contentUri = model.getContentUri();
            if (contentUri == null) {
                CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - uri is null.");
            } else {
                Cursor cursor = model.getMergeCursor();

                if (cursor != null) {
                    try {
                        cursor.registerContentObserver(observer);
                        // The notification URI ties the cursor to resolver changes under
                        // contentUri. Those changes reach the observer, which then calls
                        // onContentChanged.
                        cursor.setNotificationUri(ApplicationDelegate.getContext().getContentResolver(), contentUri);
                    } catch (IllegalStateException e) {
                        CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - the content observer is not yet registered.");
                    } catch (IllegalArgumentException e) {
                        CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - the content observer or uri is invalid.");
                    }
                } else {
                    CCLogger.warn(TAG, "registerContentObserver", "Unable to register content observer - cursor is null.");
                }
            }
        }
    }

    /**
     * Uses equals, not identity. False when either model is null.
     */
    public boolean isUsingModel(CursorModel<?> model) {
        boolean isUsingModel = false;

        if (model != null && ongoingModel != null) {
            if (model.equals(ongoingModel)) {
                isUsingModel = true;
            }
        }

        return isUsingModel;
    }

    public enum LoaderState { NOT_STARTED, LOAD_REQUESTED, CANCELED, LOADING, LOADED }
}
