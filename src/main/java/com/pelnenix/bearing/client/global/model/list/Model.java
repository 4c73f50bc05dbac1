package com.pelnenix.bearing.client.global.model.list;

import android.os.Parcel;
import android.util.Log;

import com.pelnenix.util.MemoryChecker;

import java.lang.ref.WeakReference;
import java.util.Vector;

/**
 * Base for list models. State starts at needsReload, and delegates are held through weak
 * references, so registering one does not keep it alive.
 */
public abstract class Model<T> implements IModel {

    private static final String TAG = Model.class.getSimpleName();

    private ModelState _state = ModelState.needsReload;

    public enum ModelState {
        empty,
        needsReload,
        loading,
        loaded,
        error
    }

    /**
     * getter for the model's state.
     */
    public ModelState getState() {
        return _state;
    }

    /**
     * Change the model's internal state.
     *
     * @param state
     */
    protected void setState(ModelState state) {
        _state = state;
    }

    /**
     * Method which should be invoked (usually by the model itself) when the Model starts loading. Puts the Model into
     * ModelState.loading and notifies all registered delegates.
     */
    public void didStartLoad() {
        _state = ModelState.loading;
        // Iterates over a copy, so a delegate that adds or removes delegates inside its callback
        // does not break the iteration over the live vector.
        Vector<WeakReference<IModelDelegate>> delegates = new Vector<WeakReference<IModelDelegate>>(delegateRefs);
        for (WeakReference<IModelDelegate> delegateRef : delegates) {
            IModelDelegate delegate = delegateRef.get();
            // Cleared references are skipped but not pruned. They stay in the vector until
            // removeDelegate removes them.
            if (delegate != null) {
                delegate.modelDidStartLoad(this);
            }
        }
    }

    /**
     * Method which should be invoked when the Model finishes loading. Puts the Model into ModelState.loaded and
     * notifies all registered delegates.
     */
    public void didFinishLoad() {
        _state = ModelState.loaded;
        Vector<WeakReference<IModelDelegate>> delegates = new Vector<WeakReference<IModelDelegate>>(delegateRefs);
        for (WeakReference<IModelDelegate> delegateRef : delegates) {
            IModelDelegate delegate = delegateRef.get();
            if (delegate != null) {
                delegate.modelDidFinishLoad(this);
            }
        }
    }

    public void didCancelLoad() {
        // A cancelled load goes back to needsReload rather than error, so the next load starts
        // over.
        _state = ModelState.needsReload;
        Vector<WeakReference<IModelDelegate>> delegates = new Vector<WeakReference<IModelDelegate>>(delegateRefs);
        for (WeakReference<IModelDelegate> delegateRef : delegates) {
            IModelDelegate delegate = delegateRef.get();
            if (delegate != null) {
                delegate.modelDidCancelLoad(this);
            }
        }
    }

    /**
     * holds all registered delegate for this Model instance.
     */
    private final Vector<WeakReference<IModelDelegate>> delegateRefs = new Vector<WeakReference<IModelDelegate>>();

    /**
     * @return a vector of model delegate.
     */
    protected Vector<WeakReference<IModelDelegate>> getDelegates() {
        return delegateRefs;
    }

    @Override
    public void addDelegate(IModelDelegate delegate) {
        // Null is ignored. A delegate already registered is not added twice.
        if (delegate == null) {
            return;
        }

        if (!isDelegate(delegate)) {
            getDelegates().add(new WeakReference<IModelDelegate>(delegate));
        }
    }

    /**
     * checks if the provide delegate is already added to the model
     *
     * @param delegate delegate to check.
     * @return true if delegate is already present.
     */
    protected boolean isDelegate(IModelDelegate delegate) {
        Vector<WeakReference<IModelDelegate>> delegates = getDelegates();

        for (WeakReference<IModelDelegate> modelDelegate : delegates) {
            IModelDelegate d = modelDelegate.get();
            // Compares by identity, not equals(). A null argument never matches, even when cleared
            // references are present.
            if (delegate != null && d == delegate) {
                return true;
            }
        }

        return false;
    }

    public void removeDelegate(IModelDelegate delegate) {
        Vector<WeakReference<IModelDelegate>> delegates = getDelegates();

        for (WeakReference<IModelDelegate> modelDelegate : delegates) {
            // With a null argument this removes the first cleared reference.
            if (modelDelegate.get() == delegate) {
                delegates.remove(modelDelegate);
                // The break is required because the loop removes from the vector it is iterating.
                // Only the first match is removed.
                break;
            }
        }
    }

    /**
     * Cancel all in-progress requests
     */
    public void cancel() {
        // Only a model that is loading is cancelled. Any other state is left as is and no delegate
        // is notified.
        if (ModelState.loading == getState()) {
            didCancelLoad();
        }
    }

    public boolean isLoaded() {
        return (_state == ModelState.loaded);
    }

    public boolean isLoading() {
        return (_state == ModelState.loading);
    }

    /**
     * Restores the internal model state to the one based upon the provided string.
     *
     * @param state string representation of the internal model state.
     */
    protected void restoreState(String state) {
        // The accepted strings are exactly those produced by stateToString. A null or unknown
        // string leaves the current state unchanged.
        if ("error".equals(state)) {
            setState(ModelState.error);
        } else if ("loaded".equals(state)) {
            setState(ModelState.loaded);
        } else if ("empty".equals(state)) {
            setState(ModelState.empty);
        } else if ("loading".equals(state)) {
            setState(ModelState.loading);
        } else if ("needsReload".equals(state)) {
            setState(ModelState.needsReload);
        }
    }

    /**
     * Read the state of the model from the provided parcel
     *
     * @param in
     */
    protected void readFromParcel(Parcel in) {
        restoreState(in.readString());
    }

    /**
     * Write the state of the model to the provided parcel
     *
     * @param out
     * @param flags
     */
    public void writeToParcel(Parcel out, int flags) {
        try {
            String state = stateToString();
            // If the check throws, a warning is logged and no state string is written to the
            // parcel.
            MemoryChecker.canAllocateString(state);
            out.writeString(state);
        } catch (MemoryChecker.MemoryCheckError e) {
            Log.w(TAG, "writeToParcel: " + e.getMessage());
        }
    }

    /**
     * @return string representation of the current state of internal model.
     */
    protected String stateToString() {
        String result;
        switch (getState()) {
            case loaded:
                result = "loaded";
                break;
            case error:
                result = "error";
                break;
            case empty:
                result = "empty";
                break;
            case loading:
                result = "loading";
                break;
            case needsReload:
            // needsReload, and any value not listed above, is written as "needsReload".
            default:
                result = "needsReload";
        }

        return result;
    }


    //  ALL MODELS MUST IMPLEMENT

    /**
     * @return the number of items in the model
     */
    public abstract int getCount();

    /**
     * @param index
     * @return the cell (generally an ItemData) for the given index
     */
    public abstract Object getItem(int index);

    /**
     * @param reset, indicates if the model and its data should be reset before loading more.
     * <p/>
     * load with more data.
     */
    public abstract void loadWithMore(boolean reset);

    /**
     * By default, models will load all possible results. Models that override this should supply their own return value.
     *
     * @return true if subsequent loads should load more elements, return false if need to try again.
     */
    public boolean hasMore() {
        // Defaults to true, so subclasses with paging must override this.
        return true;
    }
}
