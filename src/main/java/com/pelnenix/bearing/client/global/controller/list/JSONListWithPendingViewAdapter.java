/*
 * Shows one loading row while there is no model, or while the model is a Model in its loading
 * state, and the JSON rows after that.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;

/**
 * A {@link JSONListAdapter} with a single pending (loading) row until its model has loaded.
 */
public class JSONListWithPendingViewAdapter extends JSONListAdapter {

    public JSONListWithPendingViewAdapter(Context context, IModel model, int layoutResource, String[] from, int[] to,
                                          ImageBinder imageBinder) {
        super(context, model, layoutResource, from, to, imageBinder);
    }

    private boolean isPending() {
        return AListWithPendingViewAdapter.isPending(getModel());
    }

    @Override
    public int getCount() {
        // Reports one row while pending, even when the model holds nothing.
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
        // The pending row takes IGNORE_ITEM_VIEW_TYPE, so the list never hands it back as
        // convertView for a JSON row.
        return isPending() ? IGNORE_ITEM_VIEW_TYPE : super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new pending view is inflated on each call; convertView is not reused for it.
        return isPending() ? AListWithPendingViewAdapter.getPendingView(parent) : super.getView(position, convertView, parent);
    }
}
