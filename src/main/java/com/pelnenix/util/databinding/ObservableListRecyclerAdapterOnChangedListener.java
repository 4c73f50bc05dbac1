/*
 * Forwards change events from a data-binding ObservableList to a RecyclerView adapter, so the
 * adapter is told which rows changed, were inserted, moved or removed. Each callback fetches the
 * adapter through a weak reference and does nothing once it has been collected, so registering
 * this on a long-lived list does not keep the adapter alive.
 */
package com.pelnenix.util.databinding;

import android.databinding.ObservableList;
import android.support.v7.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * This class is an implementation of an OnListChangedCallback for the data binding library's ObservableList
 * in the RecyclerView.Adapter.
 */

public class ObservableListRecyclerAdapterOnChangedListener<T> extends ObservableList.OnListChangedCallback<ObservableList<T>> {

    /**
     * Weak, so the list holding this callback does not pin the adapter; it is cleared once the
     * adapter is otherwise unreachable.
     */
    private WeakReference<RecyclerView.Adapter> adapterRef;

    /**
     * Create an ObservableListRecyclerAdapterOnChangedListener.
     * @param adapter The Adapter for which changes will be notified.
     */
    public ObservableListRecyclerAdapterOnChangedListener(RecyclerView.Adapter adapter) {
        adapterRef = new WeakReference<>(adapter);
    }

    @Override
    public void onChanged(ObservableList<T> sender) {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null) {
            // onChanged carries no positions, so the whole data set is marked changed.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemRangeChanged(ObservableList<T> sender, int positionStart, int itemCount) {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyItemRangeChanged(positionStart, itemCount);
        }
    }

    @Override
    public void onItemRangeInserted(ObservableList<T> sender, int positionStart, int itemCount) {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyItemRangeInserted(positionStart, itemCount);
        }
    }

    @Override
    public void onItemRangeMoved(ObservableList<T> sender, int fromPosition, int toPosition, int itemCount) {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null) {
            // Only the start and destination positions reach the adapter; itemCount is not used
            // here.
            adapter.notifyItemMoved(fromPosition, toPosition);
        }
    }

    @Override
    public void onItemRangeRemoved(ObservableList<T> sender, int positionStart, int itemCount) {
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyItemRangeRemoved(positionStart, itemCount);
        }
    }

    private RecyclerView.Adapter getAdapter() {
        // Returns null once the adapter has been garbage collected; every callback checks for that
        // before notifying.
        return adapterRef.get();
    }
}
