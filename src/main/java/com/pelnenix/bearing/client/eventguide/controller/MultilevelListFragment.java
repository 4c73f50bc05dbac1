/*
 * Shows one level of a multilevel list. Its adapter, title, table name and search behaviour all
 * come from an MLLAdapterFetcher, which survives recreation in the saved state together with the
 * last clicked position and a SearchParcel. onCreate restores or builds the fetcher and installs
 * its adapter, and onViewCreated lets the fetcher restore its own state. onStart sets the title,
 * registers for search expand and collapse callbacks and reports a page view. When bookmarks have
 * changed for this list, the list is reloaded, or the clicked item's bookmark is refreshed after
 * the scroll position is restored. The search menu item is handed to
 * MultilevelListFragmentClosure3, whose listeners call back into this fragment.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.list.multilevel.ListUrlBuilder;
import com.pelnenix.bearing.client.eventguide.list.multilevel.MLLAdapterFetcher;
import com.pelnenix.bearing.client.eventguide.search.FullTextSearchLoaderHandler;
import com.pelnenix.bearing.client.eventguide.search.SearchParcel;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

import org.json.JSONException;
import org.json.JSONObject;

public class MultilevelListFragment extends ListViewFragment implements BaseToolbarActivity.ExpandSearchDelegate {

    public static final String TAG = MultilevelListFragment.class.getSimpleName();
    private static final String SEARCH_PARCEL = "search_parcel";

    /**
     * -1 until an item is clicked; saved and restored so that updateBookmark can find the item
     * after recreation.
     */
    int clickedPosition;
    private String listTitle;
    /**
     * Key passed to Bookmark.hasChanged: the list name joined with the level, or the class name
     * when there is no template; e.g. name agenda and level 2 give "agenda2".
     */
    private String hasChangedName;
    /**
     * Package-private so that the search listener classes can reach it through outer.fragment.
     */
    MLLAdapterFetcher adapterFetcher;
    /**
     * Created lazily by getSearchParcel; holds the ongoing query text and whether the search view
     * is expanded.
     */
    private SearchParcel searchParcel;

    private static final String ADAPTER_FETCHER = "adapter_fetcher";
    private static final String CLICKED_POSITION = "clicked_position";

    /**
     * E.g. title Agenda, list agenda, level 2 gives "Agenda { listName: agenda, level: 2 }";
     * without a template both values are empty.
     */
    private String getMetricsTitle() {
        StringBuilder sb = new StringBuilder();
        sb.append(listTitle).append(" { ");
        sb.append("listName: ");
        final ListTemplate listTemplate = adapterFetcher != null ? adapterFetcher.getListTemplate() : null;
        sb.append(listTemplate == null ? "" : listTemplate.getListName());
        sb.append(", level: ").append(listTemplate == null ? "" : listTemplate.getListLevel());
        sb.append(" }");
        return sb.toString();
    }

    @Override
    protected void setupDataSource(final Bundle unused) {
        setListAdapter(adapterFetcher.generateAdapter(getActivity()));
        listTitle = adapterFetcher.getTitle();
    }

    @Override
    public void setupDataSourceWithParameters() {
    }

    @Override
    public void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        if (listView == null) {
            return;
        }

        // Recorded so that updateBookmark can later refresh the bookmark of this item.
        clickedPosition = position;
        String nextUrl = null;

        // JSONObject rows resolve through ListUrlBuilder and Cursor rows through
        // FullTextSearchLoaderHandler; any other item type leaves nextUrl null.
        Object item = listView.getItemAtPosition(position);
        if(item instanceof JSONObject){
            nextUrl = ListUrlBuilder.multiLevelListNextUrl(adapterFetcher, (JSONObject) item);
        }
        else if(item instanceof Cursor){
            nextUrl = FullTextSearchLoaderHandler.navigationUrlForCursor((Cursor) item);
        }

        navigateToUrl(nextUrl, getActivity());
    }

    @Override
    public void onSaveInstanceState(final Bundle saveInstanceStateBundle) {
        super.onSaveInstanceState(saveInstanceStateBundle);
        saveInstanceStateBundle.putParcelable(ADAPTER_FETCHER, adapterFetcher);
        saveInstanceStateBundle.putInt(CLICKED_POSITION, clickedPosition);
        searchParcel = getSearchParcel();
        // The expanded flag is read from the activity at save time, so the activity must be an
        // AViewController or the cast fails.
        searchParcel.setSearchExpanded(((AViewController) getActivity()).isSearchViewExpanded());
        saveInstanceStateBundle.putParcelable(SEARCH_PARCEL, searchParcel);
    }

    @Override
    public void onCreate(final Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);
        clickedPosition = -1;
        if (aSavedInstanceState != null) {
            adapterFetcher = aSavedInstanceState.getParcelable(ADAPTER_FETCHER);
            clickedPosition = aSavedInstanceState.getInt(CLICKED_POSITION);
            searchParcel = aSavedInstanceState.getParcelable(SEARCH_PARCEL);
        }

        // A fetcher restored from state is reattached to the new activity through initCallback;
        // otherwise a fresh one is built from the arguments. With neither, no data source is set
        // up and onCreateOptionsMenu inflates nothing.
        if (adapterFetcher == null && getArguments() != null) {
            adapterFetcher = new MLLAdapterFetcher(getArguments(), getActivity());
        } else if (adapterFetcher != null) {
            adapterFetcher.initCallback(getActivity(), true);
        }

        setHasOptionsMenu(true);
        // Must run after adapterFetcher is resolved, because the key is derived from its list
        // template.
        initHasChangedName();

        if (adapterFetcher == null) {
            return;
        }

        setupDataSource(aSavedInstanceState);
    }

    final SearchParcel getSearchParcel() {
        if (searchParcel == null) {
            searchParcel = new SearchParcel();
        }

        return searchParcel;
    }

    private void initHasChangedName() {
        ListTemplate listTemplate = adapterFetcher != null ? adapterFetcher.getListTemplate() : null;
        if (listTemplate != null) {
            hasChangedName = listTemplate.getListName() + listTemplate.getListLevel();
        } else {
            hasChangedName = MultilevelListFragment.class.getName();
        }
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (adapterFetcher != null) {
            // The fetcher gets the view's saved state after onCreate has already installed its
            // adapter.
            adapterFetcher.onRestore(getActivity(), savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(listTitle);
        // The table name is sent to analytics as the page path.
        final String path = adapterFetcher != null ? adapterFetcher.getTableName() : null;

        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).addExpandSearchDelegate(this);
        }

        // When bookmarks changed for this list's key, the loader is restarted and a new adapter is
        // installed.
        if (Bookmark.hasChanged(hasChangedName)) {
            resetListForBookmarkChanges();
        }

        String metricsTitle = getMetricsTitle();
        getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE, metricsTitle);
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_MULTILEVEL_LIST, path,
                getArguments(), getMetricsStringValues());
    }

    private void resetListForBookmarkChanges() {
        if (adapterFetcher == null || getActivity() == null) {
            return;
        }

        // Reattaches the fetcher to the current activity, restarts its loader and swaps in a
        // freshly generated adapter.
        adapterFetcher.initCallback(getActivity(), true);
        adapterFetcher.restartLoader(this.getActivity());
        setListAdapter(adapterFetcher.generateAdapter(getActivity(), true));

    }

    @Override
    protected void restoreListPosition() {
        if (!Bookmark.hasChanged(hasChangedName)) {
            super.restoreListPosition();
        } else {
            // With changed bookmarks, the saved scroll position is applied in a posted Runnable
            // and the bookmark update follows it; the getView check skips the work when the view
            // was destroyed before the Runnable ran.
            getListView().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() == null) return;
                    final ListView listView = getListView();
                    if (listView != null) {
                        listView.setSelectionFromTop(listPosition.getScrollPosition(), listPosition.getTop());
                        updateBookmark();
                    }
                }
            });
        }
    }

    private void updateBookmark() {
        // With no clicked item, the whole list is reloaded. Otherwise only the clicked JSON item's
        // bookmark is refreshed by its oid through MultilevelListFragmentClosure2. An item without
        // an oid is logged and skipped, and a Cursor item does nothing.
        if (clickedPosition == -1) {
            resetListForBookmarkChanges();
        } else {
            final Object itemAtPosition = getListView().getItemAtPosition(clickedPosition);
            final boolean isJSONObject = itemAtPosition instanceof JSONObject;
            if (isJSONObject) {
                try {
                    String oid = ((JSONObject) itemAtPosition).getString("oid");
                    new MultilevelListFragmentClosure2(this, itemAtPosition).execute(oid);
                } catch (JSONException e) {
                    CCLogger.warn(TAG, "updateBookmark", "Unable to set bookmark for item = " + itemAtPosition + " - " + e.getMessage());
                }
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Removes the delegate added in onStart, so the activity stops calling back into a stopped
        // fragment.
        if (getActivity() instanceof BaseToolbarActivity) {
            ((BaseToolbarActivity) getActivity()).removeExpandSearchDelegate(this);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (adapterFetcher == null) {
            return;
        }

        inflater.inflate(R.menu.multi_level_list_fragment, menu);
        final MenuItem popupMenuItem = menu.findItem(R.id.action_search);
        // Hidden at first, then passed to MultilevelListFragmentClosure3.
        popupMenuItem.setVisible(false);

        new MultilevelListFragmentClosure3(this, popupMenuItem).execute();

    }

    @Override
    public void onExpandSearchView(MenuItem menuItem) {
        // Only records the state; the list stays unchanged until a query is submitted.
        getSearchParcel().setSearchExpanded(true);
    }

    @Override
    public void onCollapseSearchView() {
        // adapterFetcher is non-null here, because the search item is only inflated when a fetcher
        // exists. Collapsing clears the query text, makes the fetcher drop its search and installs
        // a fresh non-search adapter.
        getSearchParcel().setOngoingSearch(null);
        getSearchParcel().setSearchExpanded(false);
        adapterFetcher.clearSearch(getActivity());
        setListAdapter(adapterFetcher.generateAdapter(getActivity()));
    }

    @Override
    public void setupFastScroll() {
        getListView().setFastScrollEnabled(false);
    }
}
