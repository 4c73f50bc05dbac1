package com.pelnenix.bearing.client.global.controller.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.Model;

/**
 * An {@link ADataSourceAdapter} with a single pending (loading) row until its model has loaded. Subclasses
 * make the rows ({@link #getView}), the pending one too (e.g. with {@link #getPendingView}).
 */
public abstract class AListWithPendingViewAdapter extends ADataSourceAdapter {

    /**
     * @return whether there is no model yet, or it is still loading
     */
    protected boolean isPending() {
        return isPending(getModel());
    }

    protected static boolean isPending(IModel model) {
        if (model == null) {
            return true;
        }
        return model instanceof Model && ((Model<?>) model).getState() == Model.ModelState.loading;
    }

    /**
     * @return the row showing that the list is loading
     */
    protected static View getPendingView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pending_view, parent, false);
    }

    @Override
    public int getCount() {
        return isPending() ? 1 : super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return isPending() ? null : super.getItem(position);
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPending();
    }

    @Override
    public int getItemViewType(int position) {
        return isPending() ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position);
    }
}
