package com.pelnenix.bearing.client.eventdirectory.event

import android.support.v7.widget.LinearLayoutManager

import com.pelnenix.bearing.client.global.controller.list.EndlessOnScrollListener

/**
 * Loads the next page of the fragment's event list when the user has scrolled to its end and the directory
 * has more pages.
 */
class EventListScrollListener(private val fragment: BaseEventListFragment,
                              layoutManager: LinearLayoutManager) : EndlessOnScrollListener(layoutManager) {

    override fun onLoadMore() {
        val loader = fragment.loader ?: return
        // not while the first page is loading: a second load would cancel it, and the list would start at page 2
        if (loader.cachedData != null && loader.hasMore()) {
            loader.loadNextPage()
        }
    }
}
