package com.pelnenix.bearing.client.eventdirectory.event

import android.support.v4.content.Loader

import com.pelnenix.bearing.R
import com.pelnenix.util.analytics.TrackedParameterContext

class CurrentAndFutureEventsListFragment : BaseEventListFragment() {

    /*
     * Builds the URL of the first page of current and future events, narrowed to the search query if one is set.
     */
    fun getFirstPageUrl(): String {
        // getBaseEventDirectoryUrl() gives a fresh builder on each call, so these parameters are
        // not added twice.
        val uri = getBaseEventDirectoryUrl()
        // Null and "" both count as no query. A non-empty query adds hidden=true and search before
        // the window.
        if (!query.isNullOrEmpty()) {
            uri.appendQueryParameter("hidden", "true")
            uri.appendQueryParameter("search", query)
        }
        uri.appendQueryParameter("window", "current")
        return uri.toString()
    }

    override fun getMetricContext(): TrackedParameterContext {
        // Any non-empty query reports the search context, so this list and the past list share one
        // search context.
        return if (!query.isNullOrEmpty()) TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_SEARCH else TrackedParameterContext.EVENT_DIRECTORY_CONTEXT_CURRENT_AND_FUTURE
    }

    /* (non-Javadoc)
     * @see com.pelnenix.bearing.client.eventdirectory.event.BaseEventListFragment#createLoader()
     */
    override fun createLoader(): Loader<List<Any>> {
        // The URL is built once here, so the loader keeps the query that was set when it was
        // created.
        return CurrentAndFutureEventsListAsyncTaskLoader(context, getFirstPageUrl()) as Loader<List<Any>>
    }

    /* (non-Javadoc)
     * @see com.pelnenix.bearing.client.eventdirectory.event.BaseEventListFragment#getLoaderId()
     */
    override fun getLoaderId(): Int =
        R.id.cc_ed_current_and_future_loader

    /* (non-Javadoc)
     * @see com.pelnenix.bearing.client.eventdirectory.event.BaseEventListFragment#onDestroyView()
     */
    override fun onDestroyView() {

        super.onDestroyView()
    }
}
