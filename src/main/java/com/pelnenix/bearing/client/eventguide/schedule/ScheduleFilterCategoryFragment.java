/*
 * Shows the four filter categories as a multiple-choice list and edits one ScheduleFilter, rebuilt
 * in onCreate from a query string taken from saved state or else from the arguments. Tapping the
 * bookmarked row toggles it in place. Tapping any other row hands the category and the current
 * filter to the host, which must be a ScheduleFilterActivity because getActivity() is cast to it.
 * Apply and Clear work on the same filter object. Each change redraws the rows through
 * showCategories, and the query string is saved so a recreated fragment keeps the selection.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.pelnenix.bearing.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories of the schedule filter: bookmarked sessions (checked on and off here), tracks, speakers and tags
 * (each chosen on its own screen). Apply hands the filter back to the schedule; Clear empties it.
 */
public class ScheduleFilterCategoryFragment extends Fragment {

    /**
     * CATEGORIES and LABELS are parallel arrays, and a row's position is its index in both, so
     * reordering one without the other mislabels rows and sends taps to the wrong category.
     */
    private static final String[] CATEGORIES = {ScheduleFilter.BOOKMARKED, ScheduleFilter.TRACK, ScheduleFilter.SPEAKER, ScheduleFilter.TAG};
    private static final int[] LABELS = {R.string.schedule_filter_bookmarked, R.string.schedule_filter_tracks,
            R.string.schedule_filter_speakers, R.string.schedule_filter_tags};

    private ScheduleFilter scheduleFilter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so edits made before a recreation
        // survive; with neither, the filter is built from a null query.
        String query = savedInstanceState != null ? savedInstanceState.getString("filterQueryString")
                : getArguments() != null ? getArguments().getString("filterQueryString") : null;
        scheduleFilter = new ScheduleFilter(query);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_schedule_filter_list, container, false);
        listView = (ListView) view.findViewById(R.id.schedule_filter_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                if (ScheduleFilter.BOOKMARKED.equals(CATEGORIES[position])) {
                    // The new value is the opposite of the current one: on becomes
                    // setBookmarked(false). The rows are then rebuilt so the check mark follows
                    // the filter.
                    scheduleFilter.setBookmarked(!scheduleFilter.hasFilter(ScheduleFilter.BOOKMARKED));
                    showCategories();
                } else {
                    ((ScheduleFilterActivity) getActivity()).launchFilterItemFragment(CATEGORIES[position], scheduleFilter);
                }
            }
        });
        Button apply = (Button) view.findViewById(R.id.schedule_filter_apply);
        apply.setText(R.string.schedule_filter_apply);
        // The live filter object is passed, so the activity gets whatever this screen and the item
        // screens have set.
        apply.setOnClickListener(v -> ((ScheduleFilterActivity) getActivity()).applySelectedFilter(scheduleFilter));
        Button clear = (Button) view.findViewById(R.id.schedule_filter_clear);
        clear.setVisibility(View.VISIBLE);
        clear.setOnClickListener(v -> {
            // Every category is emptied; the redraw then removes the counts and clears every
            // check.
            scheduleFilter.clearAllFilter();
            showCategories();
        });
        showCategories();
        return view;
    }

    /**
     * Rebuilds the adapter on each call. Every category except bookmarked shows its selection
     * count when it is above zero, e.g. three speakers give the speakers label followed by " (3)".
     * The checks are set after the new adapter so they apply to the rows just built.
     */
    private void showCategories() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < CATEGORIES.length; i++) {
            int count = scheduleFilter.getOidCountForFilter(CATEGORIES[i]);
            String label = getString(LABELS[i]);
            rows.add(count > 0 && !ScheduleFilter.BOOKMARKED.equals(CATEGORIES[i]) ? label + " (" + count + ")" : label);
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, rows));
        for (int i = 0; i < CATEGORIES.length; i++) {
            listView.setItemChecked(i, scheduleFilter.hasFilter(CATEGORIES[i]));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the same key that onCreate reads, so the restored filter matches the one being
        // edited.
        outState.putString("filterQueryString", scheduleFilter.getFilterQueryString());
    }
}
