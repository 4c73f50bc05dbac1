package com.pelnenix.view;

/**
 * An adapter that decides by itself when the empty view of an {@link EmptyRecyclerView} shows,
 * e.g. because its only items are headers.
 */
public interface IShouldShowEmptyView {
    boolean shouldShowEmpty();
}
