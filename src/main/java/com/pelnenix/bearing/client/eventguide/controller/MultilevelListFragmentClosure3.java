/*
 * Checks off the main thread whether the list's fetcher allows search, then on the main thread
 * shows the search menu item and sets up its search view. The view gets the fetcher's hint and
 * query and expand listeners built around this task. A search that the fragment's search parcel
 * records as expanded is reopened with its text.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.os.AsyncTask;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.MenuItem;

/**
 * Shows the list's search item if the event's full text search covers the list's entities, and wires its
 * search view (restoring a search that was under way).
 */
class MultilevelListFragmentClosure3 extends AsyncTask<Void, Void, Boolean> {
    final MultilevelListFragment fragment;
    private final MenuItem menuItem;

    MultilevelListFragmentClosure3(MultilevelListFragment fragment, MenuItem menuItem) {
        this.fragment = fragment;
        this.menuItem = menuItem;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return fragment.adapterFetcher != null && fragment.adapterFetcher.searchEnabled();
    }

    @Override
    protected void onPostExecute(Boolean searchEnabled) {
        // The fragment may have been detached while the check ran; without an activity nothing is
        // shown or wired.
        if (!searchEnabled || fragment.getActivity() == null) {
            return;
        }
        menuItem.setVisible(true);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        if (searchView == null) {
            return;
        }
        searchView.setQueryHint(fragment.adapterFetcher.getSearchHint());
        searchView.setOnQueryTextListener(new MultilevelListFragmentClosure3x1(this, searchView));
        MenuItemCompat.setOnActionExpandListener(menuItem, new MultilevelListFragmentClosure3x2(this));

        CharSequence ongoingSearch = fragment.getSearchParcel().getOngoingSearch();
        // The listeners are already set, so they also receive this expansion and the restored
        // text; setQuery's false fills the field without submitting it.
        if (fragment.getSearchParcel().isSearchExpanded()) {
            menuItem.expandActionView();
            if (!TextUtils.isEmpty(ongoingSearch)) {
                searchView.setQuery(ongoingSearch, false);
            }
        }
    }
}
