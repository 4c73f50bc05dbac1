/*
 * Hosts the schedule filter screens. It starts on a category fragment seeded with the
 * "filterQueryString" extra, switches to an item fragment for one category, and returns to the
 * category fragment, passing the filter state between them as a query string in the fragment
 * arguments. Applying a filter logs analytics counts, returns the query string with RESULT_OK and
 * finishes. ActiveEventHelper initializes the active event on each create and saves it on each
 * onSaveInstanceState.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.widget.BaseToolbarActivity;

public class ScheduleFilterActivity extends BaseToolbarActivity implements ActiveEventHelper.IActiveEventContext {
    private static final String TAG = "ScheduleFilterActivity";

    /**
     * Read and written only through the IActiveEventContext methods at the end of this class.
     */
    private Event event;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActiveEventHelper.initActiveEvent(savedInstanceState, getIntent(), this);

        // On a restore, the fragment manager brings back the fragment that was shown, so the
        // category fragment is added only on a fresh create.
        if (savedInstanceState == null) {
            ScheduleFilterCategoryFragment filterFragment = new ScheduleFilterCategoryFragment();

            Bundle arguments = new Bundle();
            arguments.putString("filterQueryString", getIntent().getStringExtra("filterQueryString"));
            filterFragment.setArguments(arguments);

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, filterFragment)
                    .commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ActiveEventHelper.saveActiveEvent(outState, this);
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.view_schedule_filter_activity;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The toolbar's up arrow goes through onBackPressed, so it behaves like the back key.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // From the item fragment, back returns to the categories and keeps the item fragment's
        // current filter. From the categories, back falls to the default behavior without setting
        // any result.
        if (fragment != null && fragment instanceof ScheduleFilterItemFragment) {
            ScheduleFilterItemFragment scheduleFilterItemFragment = (ScheduleFilterItemFragment) fragment;
            backToFilterCategoryFragment(scheduleFilterItemFragment.getScheduleFilter());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Uses replace without a back stack entry, which is why onBackPressed handles the return to
     * the categories itself.
     */
    public void launchFilterItemFragment(String filterCategory, ScheduleFilter scheduleFilter) {
        ScheduleFilterItemFragment itemFragment = new ScheduleFilterItemFragment();

        Bundle arguments = new Bundle();
        arguments.putString("filterQueryString", scheduleFilter.getFilterQueryString());
        arguments.putString("filterCategory", filterCategory);
        itemFragment.setArguments(arguments);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, itemFragment)
                .commit();
    }

    public void backToFilterCategoryFragment(ScheduleFilter scheduleFilter) {
        ScheduleFilterCategoryFragment filterFragment = new ScheduleFilterCategoryFragment();

        Bundle arguments = new Bundle();
        arguments.putString("filterQueryString", scheduleFilter.getFilterQueryString());
        filterFragment.setArguments(arguments);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, filterFragment)
                .commit();
    }

    /**
     * Logs whether the bookmarked filter is set and how many speaker, track and tag oids are
     * selected, then returns the filter's query string to the caller under "filterQueryString".
     */
    public void applySelectedFilter(ScheduleFilter scheduleFilter) {
        boolean isBookmarked = scheduleFilter.hasFilter(ScheduleFilter.BOOKMARKED);
        int speakerCount = scheduleFilter.getOidCountForFilter(ScheduleFilter.SPEAKER);
        int trackCount = scheduleFilter.getOidCountForFilter(ScheduleFilter.TRACK);
        int tagCount = scheduleFilter.getOidCountForFilter(ScheduleFilter.TAG);
        AnalyticsEngine.logEventFilterApplied("activities", isBookmarked, speakerCount, trackCount, tagCount);

        Intent data = new Intent();
        data.putExtra("filterQueryString", scheduleFilter.getFilterQueryString());
        setResult(RESULT_OK, data);

        finish();
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event activeEvent) {
        event = activeEvent;
    }

}
