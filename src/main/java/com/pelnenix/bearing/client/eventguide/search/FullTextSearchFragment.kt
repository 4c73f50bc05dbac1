/*
 * Runs a full-text search through a loader and shows the returned Cursor in a sectioned list,
 * opening a screen built from a row's navigation URL when the row is tapped. onCreate creates or
 * restores a FullTextSearchLoaderHandler, along with a SearchParcel that tracks typed text and
 * whether the search view is expanded. It attaches context and callback to the handler and
 * restarts the loader when a query is present. Results come back through onLoaderResult, which
 * swaps the adapter's cursor and logs the time since ftsStartTime. The options menu rebuilds the
 * search view from the SearchParcel, and collapsing that view leaves the screen.
 */
package com.pelnenix.bearing.client.eventguide.search

import android.database.Cursor
import android.os.Bundle
import android.support.v7.widget.SearchView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.support.v4.app.LoaderManager
import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.controller.SectionCursorAdapter
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment
import com.pelnenix.bearing.client.global.controller.AViewController
import com.pelnenix.bearing.client.navigation.access.IntentBuilder
import com.pelnenix.bearing.widget.BaseToolbarActivity
import com.pelnenix.util.CCLogger
import com.pelnenix.util.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The delegated scope combines a name, the project's Main dispatcher and a SupervisorJob, so a
 * failing child coroutine does not cancel its siblings.
 */
class FullTextSearchFragment : ABaseListViewFragment(),
        FTSCallback, BaseToolbarActivity.ExpandSearchDelegate, CoroutineScope by CoroutineScope(CoroutineName("Full Text Search") + Dispatchers.Main + SupervisorJob()) {
    companion object {
        private const val TAG = "FullTextSearchFragment"
    }

    lateinit var adapter: SectionCursorAdapter
    /**
     * Zero means no timed search is pending; a search start sets it and the first result after
     * that resets it.
     */
    private var ftsStartTime: Long = 0
    private var util: FullTextSearchLoaderHandler? = null
    private var searchParcel: SearchParcel? = null


    /**
     * Takes effect only if called before onCreate without saved state, because that path keeps an
     * existing handler; a restored handler replaces it.
     */
    fun setSearchQuery(query: CharSequence) {
        util = FullTextSearchLoaderHandler(this).apply {
            this.query = query.toString()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState)
        adapter = FullTextSearchCursorAdapter(activity, null, R.layout.list_header_global_search, 1, this)
        listAdapter = adapter
        if (savedInstanceState != null) {
            util = savedInstanceState.getParcelable("full_text_search_utility")
            searchParcel = savedInstanceState.getParcelable("search_parcel")
        } else {
            // Non-null here only if setSearchQuery ran earlier, and then the arguments are
            // ignored.
            if (util == null) {
                util = FullTextSearchLoaderHandler(this)
                arguments?.getString("query")?.run {
                    when {
                        isEmpty() -> {/* No-op - empty query is ignored */ }
                        else -> {
                            util?.setQuery(this)
                        }
                    }
                }

                // A non-empty "search" argument takes precedence over "query".
                arguments?.getString("search")?.run {
                    when {
                        isEmpty() -> {/* No-op - empty query is ignored */ }
                        else -> {
                            util?.setQuery(this)
                        }
                    }
                }
            }

            // A fresh parcel starts expanded and records the chosen query, or null when none was
            // given.
            searchParcel = SearchParcel().apply {
                ongoingSearch = util?.query
                isSearchExpanded = true
            }
        }

        // Context and callback are set on every path, whether the handler was just created or came
        // from saved state.
        util?.let { util ->
            util.setContext(activity)
            util.setCallback(this)

            // It's possible the desired search could have already
            // been set via `setQuery`.
            val searchTerm = util.query
            // With a null or empty query no loader starts and the list stays empty until a query
            // is submitted.
            if (!searchTerm.isNullOrEmpty()) {
                ftsStartTime = System.currentTimeMillis()
                // restartLoader drops any earlier loader with this id, so the new query replaces
                // the old one.
                LoaderManager.getInstance(this).restartLoader(R.id.cc_full_text_search_loader, null, util)
            }
        }

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(specifyContentViewId(), container, false)
    }

    override fun onStart() {
        super.onStart()
        (activity as? BaseToolbarActivity)?.addExpandSearchDelegate(this)
    }

    private fun onSearch(search: String) {
        ftsStartTime = System.currentTimeMillis()

        util?.let { util ->
            util.query = search
            LoaderManager.getInstance(this).restartLoader(R.id.cc_full_text_search_loader, null, util)
        }
    }

    override fun setupDataSource(intentExtras: Bundle) {

    }

    override fun specifyContentViewId(): Int {
        return R.layout.view_list
    }

    override fun onListItemClick(listView: ListView?, v: View?, position: Int, id: Long) {
        // Nothing opens if the item is not a Cursor, the fragment has no context, or no URL is
        // derived from the row.
        val url = (listView?.getItemAtPosition(position) as? Cursor)?.let { FullTextSearchLoaderHandler.navigationUrlForCursor(it) }
        val intent = context?.let { context ->
            url?.let { url -> IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url) }
        }
        intent?.let { startActivity(it) }
    }

    override fun onLoaderResult(result: Any) {
        val results = (result as? Cursor)?.also { cursor ->
            if (cursor.count == 0) {
                adapter.swapCursor(null)
            }
        }

        adapter.swapCursor(results)
        // For example, a start of 1000 ms and an end of 1250 ms logs 250; the reset to 0 stops a
        // later result with no new search from being logged again.
        if (ftsStartTime != 0L) {
            val ftsEndTime = System.currentTimeMillis()
            val ftsDuration = ftsEndTime - ftsStartTime
            CCLogger.verbose(TAG, "onLoaderResult", "full text search duration = $ftsDuration")
            ftsStartTime = 0
        }
    }

    override fun onLoaderReset() {
        adapter.swapCursor(null)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.full_text_search_fragment, menu)
        val searchItem = menu?.findItem(R.id.action_search)
        val searchView = searchItem?.actionView as? SearchView
        // Both values are read before launch, so the coroutine uses the state as it was when the
        // menu was created.
        val query: String? = searchParcel?.ongoingSearch?.toString()
        val shouldExpand = searchParcel?.isSearchExpanded == true
        launch {
            searchView?.setQuery(query, false)

            // A restored non-empty query is shown without the field keeping focus.
            if (!TextUtils.isEmpty(query)) {
                searchView?.clearFocus()
            }

            // Collapse the search item if it should not be expanded
            // but the controller still shows the search view expanded.
            if (!shouldExpand) {
                // Hosts that are not an AViewController count as not expanded, so nothing is
                // collapsed for them.
                val isSearchViewExpanded = when (val controller = activity as? AViewController) {
                    null -> false
                    else -> controller.isSearchViewExpanded
                }

                if (isSearchViewExpanded) {
                    searchItem?.collapseActionView()
                }
            }
        }

        // Restore the expanded search view.
        if (searchParcel?.isSearchExpanded == true) {
            // This runs right away, while the coroutine above may still collapse the item if it
            // should not be expanded.
            searchItem?.expandActionView()
            searchView?.isIconified = false
        }

        searchView?.apply {
            queryHint = getString(R.string.universal_search)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Submitting starts a new timed search; returning true marks the submit as handled
                // by this listener.
                override fun onQueryTextSubmit(query: String): Boolean {
                    onSearch(query)
                    clearFocus()
                    return true
                }

                // Typing only records the text so the menu can restore it; no search runs per
                // keystroke.
                override fun onQueryTextChange(newText: String): Boolean {
                    // Keep track of what's typed up in this point in persistence memory.
                    searchParcel?.ongoingSearch = newText
                    return true
                }
            })
        }

        // The parent BaseToolbarActivity handles collapse events
        // and thus there is no need to mute them in this case.
        if (activity !is BaseToolbarActivity) {
            // Other hosts get expand and collapse forwarded here, while a BaseToolbarActivity
            // reaches this fragment through the delegate added in onStart.
            searchItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    this@FullTextSearchFragment.onExpandSearchView(item)
                    return true
                }

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    this@FullTextSearchFragment.onCollapseSearchView()
                    return true
                }
            })
        }

        super.onCreateOptionsMenu(menu, inflater)
    }



    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("full_text_search_utility", util)

        // Store some small amount of data for maintaining
        // search view state.
        searchParcel = SearchParcel().apply {
            // The unchecked cast requires the host to be an AViewController. The new parcel
            // carries only the expanded flag, so ongoingSearch is null after restore, and the
            // query survives only through the saved handler.
            isSearchExpanded = (activity as AViewController).isSearchViewExpanded
        }
        outState.putParcelable("search_parcel", searchParcel)
    }


    override fun onExpandSearchView(item: MenuItem) {
        // Does nothing if no parcel exists yet.
        searchParcel?.isSearchExpanded = true
    }

    override fun onCollapseSearchView() {
        searchParcel?.isSearchExpanded = false

        // Collapsing search backs out of the screen unless the activity is already finishing.
        if (activity?.isFinishing == false) {
            activity?.onBackPressed()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
