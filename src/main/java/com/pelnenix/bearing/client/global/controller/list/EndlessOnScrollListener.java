package com.pelnenix.bearing.client.global.controller.list;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page of a list ({@link #onLoadMore()}) when the user has scrolled to its end. It asks
 * once per end reached: again only when more rows have arrived, or after {@link #resetAtEnd()}.
 */
public abstract class EndlessOnScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 2;

    private final LinearLayoutManager layoutManager;
    private boolean atEnd;
    private int itemCountAtEnd;

    public EndlessOnScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Called when the end of the list is reached: loads the next page.
     */
    public abstract void onLoadMore();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        checkHasReachedEnd();
    }

    /**
     * Asks for more when the end of the list is in sight, e.g. after a page has loaded that did not fill the screen.
     */
    public void checkHasReachedEnd() {
        int itemCount = layoutManager.getItemCount();
        if (atEnd && itemCount > itemCountAtEnd) {
            atEnd = false;
        }
        if (!atEnd && itemCount > 0
                && layoutManager.findLastVisibleItemPosition() >= itemCount - 1 - VISIBLE_THRESHOLD) {
            atEnd = true;
            itemCountAtEnd = itemCount;
            onLoadMore();
        }
    }

    /**
     * The page asked for has arrived (or failed): the end may ask again.
     */
    public void resetAtEnd() {
        atEnd = false;
    }

    /**
     * The list is being reloaded from its start.
     */
    public void resetLoadingState() {
        atEnd = false;
        itemCountAtEnd = 0;
    }
}
