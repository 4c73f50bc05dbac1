/*
 * Shows the full schedule list, adding a toolbar search field and a filter button to the multi-day
 * list it extends. Each reload passes the selected date, the current ScheduleFilter and the
 * submitted search text to the parent's loadList. After each reload, the filter banner is rebuilt
 * in the background from the filter's labels. Search state lives in a SearchParcel that survives
 * rotation in the saved Bundle and changes as the toolbar activity reports the search view
 * expanding or collapsing. ScheduleFilterActivity edits the filter and returns a query string that
 * replaces it.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.widget.BaseDrawerOrBottomNavActivity;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

import java.util.List;

public class ScheduleListFragment extends MultiDaysScheduleListFragment implements BaseToolbarActivity.ExpandSearchDelegate {
    /**
     * Request code tying the filter button's startActivityForResult to the branch in
     * onActivityResult that reads its result.
     */
    private static final int FILTER_REQUEST_CODE = 99;
    //use search parcel to preserve the search text and state of search field on screen rotation
    private SearchParcel searchParcel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the host never calls onCreateOptionsMenu, so neither the search field nor
        // the filter button would appear.
        setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // Restores the parcel written in onSaveInstanceState; on a fresh start it stays null
            // and getSearchParcel creates an empty one on first use.
            searchParcel = savedInstanceState.getParcelable("search_parcel");
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View mainView = super.onCreateView(inflater, container, savedInstanceState);
        updateFilterBanner();
        return mainView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering as a delegate is what lets onExpandSearchView and onCollapseSearchView be
        // called; other host activities never send those callbacks.
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity)getActivity()).addExpandSearchDelegate(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case FILTER_REQUEST_CODE:
                    // Replaces the whole filter with one rebuilt from the query string the filter
                    // activity returns, then logs the page-view metrics.
                    String filterString = data.getStringExtra("filterQueryString");
                    scheduleFilter = new ScheduleFilter(filterString);
                    logEventPageViewedMetrics();
                    break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("search_parcel", searchParcel);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.schedule_list_fragment, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        // Text still being typed wins over the last submitted text, so after rotation an
        // unsubmitted "rob" is restored rather than an earlier submitted "keynote".
        String query = getSearchParcel().getOngoingSearch().toString();
        if (TextUtils.isEmpty(query)) {
            //set query to what was submitted last time
            query = getSearchParcel().getSubmittedSearch().toString();
        }
        final SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchMenuItem);

        if (searchView != null) {
            // For NAX events, the bottom navigation is hidden while the search field has focus and
            // shown again when it loses focus.
            if (Event.isNAXEventSelected()) {
                searchView.setOnQueryTextFocusChangeListener((view, hasFocus) -> {
                    if (getActivity() instanceof BaseDrawerOrBottomNavActivity) {
                        ((BaseDrawerOrBottomNavActivity)getActivity()).showBottomNavigationView(hasFocus ? false : true);
                    }
                });
            }

            // Re-expands the field and puts the text back without submitting it (false), then
            // drops focus so the field is not left focused.
            if (getSearchParcel().isSearchExpanded()) {
                searchMenuItem.expandActionView();
                searchView.setIconified(false);
                searchView.setQuery(query, false);
                searchView.clearFocus();
            } else {
                searchMenuItem.collapseActionView();
            }

            searchView.setQueryHint(getString(R.string.universal_search));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Only submitting filters the list: it records the text that loadList() reads,
                    // scrolls back to the top and reloads.
                    getSearchParcel().setSubmittedSearch(query);
                    getRecyclerView().scrollToPosition(0);
                    loadList();
                    searchView.clearFocus();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Typing only records the ongoing text so it can be restored later; the list
                    // is not reloaded until submit.
                    getSearchParcel().setOngoingSearch(newText);
                    return true;
                }
            });
        }


        MenuItem filter = menu.findItem(R.id.action_filter);
        int textColor = getResources().getColor(R.color.nav_bar_text);
        // The filter action is a styled text view; tapping it opens ScheduleFilterActivity with
        // the current filter's query string, and the edited filter comes back through
        // onActivityResult.
        TextView filterButton = ActionBarMenuItemStyler.getStyledTextActionView(getActivity(), textColor, android.R.color.holo_blue_light, android.R.color.transparent, v -> {
            Intent intent = new Intent(getActivity(), ScheduleFilterActivity.class);
            intent.putExtra("filterQueryString", scheduleFilter.getFilterQueryString());
            startActivityForResult(intent, FILTER_REQUEST_CODE);
        });
        filterButton.setText(R.string.schedule_schedule_filter_button);
        filter.setActionView(filterButton);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Created on first use so callers never handle a null parcel, whether or not state was
     * restored.
     */
    SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }
        return searchParcel;
    }

    @Override
    protected Uri getSpinnerContentUri(Event selectedEvent) {
        return EventContentProvider.buildListUri(selectedEvent, "schedule_dates").build();
    }

    @Override
    protected int getListEmptyViewMode() {
        // A non-empty submitted search selects empty-view mode 2; with no search the parent's mode
        // is used.
        String activeSearchText = getSearchParcel().getSubmittedSearch().toString();
        if (!TextUtils.isEmpty(activeSearchText)) {
            return 2;
        } else {
            return super.getListEmptyViewMode();
        }
    }

    /**
     * Hides the banner first and shows it again only once a non-empty list of labels has been
     * loaded off the main thread, so a cleared filter leaves no stale banner.
     */
    protected void updateFilterBanner() {
        if (getView() == null) {
            return;
        }

        View container = getView().findViewById(R.id.filter_banner_container);
        container.setVisibility(View.GONE);
        // With no view model or no filter, the banner stays hidden and no background task is
        // started.
        if (listViewModel == null || listViewModel.getScheduleFilter() == null) {
            return;
        }

        new AsyncTask<ScheduleFilter, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(ScheduleFilter... params) {
                ScheduleFilter filter = params[0];
                return filter.getFilterItemLabels();
            }

            protected void onPostExecute(List<String> filterItemLabels) {
                // An empty label list means nothing is filtered, so the banner stays hidden.
                if (filterItemLabels.isEmpty()) {
                    return;
                }

                // For example, labels ["Keynote", "Day 1"] become "Keynote, Day 1", which is
                // placed into the banner string.
                String filterText = TextUtils.join(", ", filterItemLabels);
                setFilterBannerText(filterText);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listViewModel.getScheduleFilter());
    }

    @SuppressLint("CutPasteId")
    final void setFilterBannerText(String text) {
        // Also checked here because the background label task can finish after the view has been
        // destroyed.
        if (getView() == null) {
            return;
        }

        View container = getView().findViewById(R.id.filter_banner_container);
        container.setVisibility(View.VISIBLE);

        TextView bannerText = (TextView)container.findViewById(R.id.filter_banner_text);
        bannerText.setText(getString(R.string.schedule_filter_banner, text));

        // The clear button hides the banner, clears every criterion on the current filter and
        // reloads the list.
        container.findViewById(R.id.filter_banner_clear_button).setOnClickListener(v -> {
            if (getView() == null) {
                return;
            }

            getView().findViewById(R.id.filter_banner_container).setVisibility(View.GONE);
            if (scheduleFilter != null) {
                scheduleFilter.clearAllFilter();
                loadList();
            }
        });
    }

    @Override
    protected Uri getSpinnerObservedContentChangeUri(Event selectedEvent) {
        // No content changes are observed for the spinner.
        return null;
    }

    @Override
    public void onExpandSearchView(MenuItem item) {
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView() {
        // Collapsing clears both the typed and submitted text and marks the field collapsed, so
        // the reload shows the unsearched list.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSubmittedSearch(null);
        getSearchParcel().setSearchExpanded(false);

        loadList();
    }

    private void loadList() {
        // Reloads the currently selected date, forcing a reload even if the arguments look
        // unchanged.
        loadList(listViewModel.getSelectedDate(), true);
    }

    @Override
    protected boolean loadList(String selectedDate, boolean forceReload) {
        // Combines the date with the current filter and the submitted search text; the text still
        // being typed is never used.
        return loadList(selectedDate, scheduleFilter, getSearchParcel().getSubmittedSearch().toString(), forceReload);
    }

    @Override
    protected boolean loadList(String selectedDate, ScheduleFilter scheduleFilter, String searchFilter, boolean forceReload) {
        boolean changedContent = super.loadList(selectedDate, scheduleFilter, searchFilter, forceReload);
        // Runs after every load so the banner follows any filter change made by that load.
        updateFilterBanner();
        return changedContent;
    }
}
