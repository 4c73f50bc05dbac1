package com.pelnenix.bearing.client.global.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * One section of a {@link RecyclerViewDataBindAdapter}: makes and fills the rows of its own view type.
 *
 * @param <T> the view holder of the section's rows
 */
public abstract class RecyclerViewDataBinder<T extends RecyclerView.ViewHolder> {

    private final RecyclerViewDataBindAdapter dataBindAdapter;

    public RecyclerViewDataBinder(RecyclerViewDataBindAdapter dataBindAdapter) {
        this.dataBindAdapter = dataBindAdapter;
    }

    public abstract T newViewHolder(ViewGroup parent);

    /**
     * @param position the position of the row within this section
     */
    public abstract void bindViewHolder(T holder, int position);

    /**
     * @return the number of rows of this section (0 hides it)
     */
    public abstract int getItemCount();

    /**
     * Tells the adapter that the rows of this section changed.
     */
    public final void notifyBinderDataSetChanged() {
        dataBindAdapter.notifyDataSetChanged();
    }
}
