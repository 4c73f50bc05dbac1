/*
 * Shows or hides a sibling empty-state view, found by the android empty id in the parent,
 * depending on whether the adapter has items. The check runs when the view attaches, when the
 * adapter is swapped, and through a data observer on each full change, insertion or removal. Every
 * check also sends a local broadcast with the resulting state. Subclasses can pick up extra views
 * from the parent in setupOtherEmptyStateView and refine checkIfEmpty.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class EmptyRecyclerView extends RecyclerView {

    /**
     * Null until the view attaches to a parent that contains that id; while it is null,
     * checkIfEmpty does nothing.
     */
    View emptyView;

    public EmptyRecyclerView(Context context) {
        super(context);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Look up the empty view (id android:empty) in the parent layout.
        if (getParent() instanceof View) {
            View layoutParentWithEmptyView = ((View) getParent());
            emptyView = layoutParentWithEmptyView.findViewById(android.R.id.empty);

            setupOtherEmptyStateView(layoutParentWithEmptyView);
        }

        checkIfEmpty();
    }

    protected void setupOtherEmptyStateView(View emptyView) {

    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Moving the observer from the old adapter to the new one stops the replaced adapter from
        // triggering checks.
        final Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);

        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }

        checkIfEmpty();
    }

    protected void checkIfEmpty() {
        if (emptyView != null) {
            // Precedence: an adapter reporting shouldShowEmpty forces the empty view; otherwise
            // any item hides it; a null or empty adapter shows it. Example: an adapter with 3
            // items whose shouldShowEmpty returns true still shows the empty view.
            if (getAdapter() instanceof IShouldShowEmptyView && ((IShouldShowEmptyView) getAdapter()).shouldShowEmpty()) {
                emptyView.setVisibility(VISIBLE);
                notifyEmptyStateVisible(true);
            }
            else if (getAdapter() != null && getAdapter().getItemCount() > 0) {
                emptyView.setVisibility(GONE);
                notifyEmptyStateVisible(false);
            }
            else {
                emptyView.setVisibility(VISIBLE);
                notifyEmptyStateVisible(true);
            }
        }
    }

    private void notifyEmptyStateVisible(boolean isEmpty) {
        // The broadcast is sent on every check, even when visibility did not change; the extra is
        // true when the empty view is shown.
        Intent intentEmptyStateVisible = new Intent("com.pelnenix.empty_state_action");
        intentEmptyStateVisible.putExtra("com.pelnenix.empty_state_visible", isEmpty);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentEmptyStateVisible);
    }

    final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            checkIfEmpty();
        }
    };
}
