/*
 * Search query listener for the multilevel list. Text changes only record the query in the
 * fragment's SearchParcel. A submit switches the fragment's adapter fetcher into search mode,
 * installs the newly generated adapter and only then runs the query.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.support.v7.widget.SearchView;
import android.widget.ListAdapter;

class MultilevelListFragmentClosure3x1 implements SearchView.OnQueryTextListener {
    private final SearchView searchView;
    final MultilevelListFragmentClosure3 outer;

    MultilevelListFragmentClosure3x1(MultilevelListFragmentClosure3 closure, SearchView searchView) {
        this.outer = closure;
        this.searchView = searchView;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        outer.fragment.adapterFetcher.startSearch(outer.fragment.getActivity());
        ListAdapter listAdapter = outer.fragment.adapterFetcher.generateAdapter(outer.fragment.getActivity());
        outer.fragment.setListAdapter(listAdapter);
        outer.fragment.adapterFetcher.onSearch(query, outer.fragment.getActivity());

        // Returning true marks the submit as handled, so SearchView skips its default action.
        searchView.clearFocus();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        outer.fragment.getSearchParcel().setOngoingSearch(newText);
        return true;
    }
}
