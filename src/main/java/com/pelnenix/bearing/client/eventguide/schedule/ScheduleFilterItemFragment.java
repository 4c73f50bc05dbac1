/*
 * Lists the values (oid and label) of one filter category, loaded from the event database off the
 * main thread, and lets the user check them on and off in a ScheduleFilter. The filter's query
 * string and the category come from saved state when present, else from the arguments, which must
 * then be set because they are read without a null check. oids maps each row position to its oid
 * and is filled when the load finishes, so taps resolve through it. Done returns the filter to the
 * hosting ScheduleFilterActivity; getScheduleFilter exposes the same object.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.ContentValues;
import android.os.AsyncTask;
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
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of one category of the schedule filter (the event's tracks, speakers or tags), checked on and off.
 */
public class ScheduleFilterItemFragment extends Fragment {

    private ScheduleFilter scheduleFilter;
    private String filterCategory;
    private ListView listView;
    /**
     * Index i is the oid of list row i. It is only replaced as a whole, in onPostExecute, together
     * with the adapter's labels, which keeps the two in step.
     */
    private final List<String> oids = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        scheduleFilter = new ScheduleFilter(args.getString("filterQueryString"));
        filterCategory = args.getString("filterCategory");
    }

    public ScheduleFilter getScheduleFilter() {
        return scheduleFilter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_schedule_filter_list, container, false);
        listView = (ListView) view.findViewById(R.id.schedule_filter_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // After the toggle, the check is set from isSelected so the row shows the filter's
                // state rather than only the list's own toggle on tap.
                scheduleFilter.toggle(filterCategory, oids.get(position));
                listView.setItemChecked(position, scheduleFilter.isSelected(filterCategory, oids.get(position)));
            }
        });
        Button done = (Button) view.findViewById(R.id.schedule_filter_apply);
        done.setText(R.string.schedule_filter_done);
        done.setOnClickListener(v -> ((ScheduleFilterActivity) getActivity()).backToFilterCategoryFragment(scheduleFilter));
        // A load starts on every view creation; until it finishes the list is empty and no tap can
        // reach oids.
        loadItems();
        return view;
    }

    private void loadItems() {
        new AsyncTask<Void, Void, List<ContentValues>>() {
            @Override
            protected List<ContentValues> doInBackground(Void... params) {
                // The category's query gets a case-insensitive sort by label, so "beta" and
                // "Alpha" come out as Alpha, beta. It runs against the event database on the
                // thread pool.
                return StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(
                        ScheduleFilter.itemsQuery(filterCategory) + " ORDER BY label COLLATE NOCASE", null, DBContext.DBContextType.EVENT);
            }

            @Override
            protected void onPostExecute(List<ContentValues> rows) {
                // The task can finish after the fragment has lost its activity or before a view
                // exists; then the result is dropped.
                if (getActivity() == null || listView == null) {
                    return;
                }
                // Clearing first keeps a repeated load from appending to the previous rows and
                // shifting every position.
                oids.clear();
                List<String> labels = new ArrayList<>();
                for (ContentValues row : rows) {
                    oids.add(row.getAsString("oid"));
                    labels.add(row.getAsString("label"));
                }
                listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, labels));
                // Restores the checks from the filter, so values chosen earlier, or kept from
                // saved state, show as checked.
                for (int i = 0; i < oids.size(); i++) {
                    listView.setItemChecked(i, scheduleFilter.isSelected(filterCategory, oids.get(i)));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The category is saved too, since onCreate reads both keys from the same bundle when
        // restoring.
        outState.putString("filterQueryString", scheduleFilter.getFilterQueryString());
        outState.putString("filterCategory", filterCategory);
    }
}
