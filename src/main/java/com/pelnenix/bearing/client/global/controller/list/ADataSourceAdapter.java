package com.pelnenix.bearing.client.global.controller.list;

import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;

/**
 * A ListView adapter showing the items of an {@link IModel}. As a delegate of its model it refreshes the
 * list whenever the model loads, and passes the model's news on to its own delegate (the screen).
 * Subclasses make the rows ({@link #getView}).
 */
public abstract class ADataSourceAdapter extends BaseAdapter implements IModelDelegate {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IModel model;
    private IModelDelegate delegate;

    public IModel getModel() {
        return model;
    }

    /**
     * Shows the model's items (none for null) and follows its loads.
     */
    public void setModel(IModel model) {
        this.model = model;
        if (model != null) {
            model.addDelegate(this);
        }
        notifyDataSetChanged();
    }

    public void setDelegate(IModelDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Called when the list leaves the screen.
     */
    public void onDetach() {
        delegate = null;
    }

    @Override
    public int getCount() {
        return model != null ? model.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
        return model != null ? model.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void modelDidStartLoad(final IModel model) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                if (delegate != null) {
                    delegate.modelDidStartLoad(model);
                }
            }
        });
    }

    @Override
    public void modelDidFinishLoad(final IModel model) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                if (delegate != null) {
                    delegate.modelDidFinishLoad(model);
                }
            }
        });
    }

    @Override
    public void modelDidCancelLoad(final IModel model) {
        onMainThread(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                if (delegate != null) {
                    delegate.modelDidCancelLoad(model);
                }
            }
        });
    }

    private void onMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
