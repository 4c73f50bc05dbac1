/*
 * Shows the directory as two tabbed pages of event lists, current and future first and past
 * second, and carries one search query to both. Each list gets the query as its "query" argument
 * when the pager creates it. doSearch also pushes the query to the lists that already exist, so a
 * list created later still starts with the latest query.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;

/**
 * The event directory: current and future events on one tab, past events on the other. A search narrows both.
 */
public class EventDirectoryFragment extends Fragment {

    /**
     * The latest search, or null when there is none; the pager reads it each time it creates a
     * list.
     */
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_directory_layout, container, false);
        ViewPager pager = view.findViewById(R.id.event_directory_pager);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only for a page it has not created yet, so
                // the argument holds the query at that moment; later changes reach the list
                // through doSearch.
                Fragment list = position == 0 ? new CurrentAndFutureEventsListFragment() : new PastEventsListFragment();
                Bundle args = new Bundle();
                args.putString("query", query);
                list.setArguments(args);
                return list;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.directory_tab_current_and_future : R.string.directory_tab_past);
            }
        });
        ((TabLayout) view.findViewById(R.id.event_directory_tabs)).setupWithViewPager(pager);
        return view;
    }

    /**
     * Lists the events that match the query, on both tabs.
     */
    public void doSearch(String query) {
        this.query = query;
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof BaseEventListFragment) {
                ((BaseEventListFragment) fragment).doSearch(query);
            }
        }
    }

    /**
     * Ends the search: the lists show the directory again.
     */
    public void resetList() {
        doSearch(null);
    }
}
