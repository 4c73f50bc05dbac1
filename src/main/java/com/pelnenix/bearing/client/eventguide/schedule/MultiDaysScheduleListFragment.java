/*
 * Adds a day spinner to the schedule list, so one day of the event is shown at a time. loadData
 * loads the event's date range, not the list. When that cursor arrives, the spinner gets it and a
 * day is selected, and the spinner's selection listener loads the list for that day. The selected
 * position survives rotation and is restored if it still fits the new range. Otherwise the day
 * closest to now in the event time zone is chosen, or else the first day. Subclasses supply the
 * spinner's content URI and the URI watched for changes.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.pelnenix.arch.lifecycle.ViewModel;
import com.pelnenix.arch.lifecycle.ViewModelHolderFragment;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.schedule.adapter.DateSpinnerAdapter;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.ScheduleDateSpinnerViewModel;
import com.pelnenix.bearing.client.model.Event;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class MultiDaysScheduleListFragment extends BaseScheduleListFragment {

    /**
     * Bundle key for the spinner position saved across rotation.
     */
    private static final String CURRENT_DATE_SELECTION = "CURRENT_DATE_SELECTION";
    protected Spinner daySpinner;
    protected DateSpinnerAdapter dateSpinnerAdapter;
    protected ScheduleDateSpinnerViewModel dateSpinnerViewModel;
    /**
     * -1 means no day has been chosen yet, so setupSelectedSpinnerPosition falls back to the
     * closest date.
     */
    protected int selectedDaySpinnerPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null){
            //Rotation
            selectedDaySpinnerPosition = savedInstanceState.getInt(CURRENT_DATE_SELECTION);
        }

        dateSpinnerViewModel = ViewModelHolderFragment.getViewModel(getChildFragmentManager(), ScheduleDateSpinnerViewModel.class);
        Event selectedEvent = Event.getSelectedEvent();
        // The date view model is held in the child fragment manager and set up with
        // subclass-provided URIs.
        dateSpinnerViewModel.setEventAndContentAndObservedUri(selectedEvent, getSpinnerContentUri(selectedEvent),
                getSpinnerObservedContentChangeUri(selectedEvent));
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        daySpinner = (Spinner) view.findViewById(R.id.cc_event_guide_schedule_spinner);
        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Remembered for onSaveInstanceState and for restoring the selection when the date
                // range reloads.
                selectedDaySpinnerPosition = position;
                // A position of -1 gives an empty date string as the query.
                String selectedDate = position != -1 ?
                        dateSpinnerAdapter.getFormattedItem(position) : "";
                // Scrolls to the top only when the chosen date differs (case-insensitively) from
                // the view model's current date and a list is already shown. Reselecting the same
                // day keeps the scroll position.
                if(!selectedDate.equalsIgnoreCase(listViewModel.getSelectedDate()) && adapter != null){
                    //Scroll to top.
                    getRecyclerView().scrollToPosition(0);
                }
                // The selected date is used as the list query with the current filter, without a
                // forced restart.
                loadList(selectedDate, false);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                //Do nothing.
            }
        });


        // Starts with no cursor; onDateRangeChanged supplies one once the date range loads.
        dateSpinnerAdapter = new DateSpinnerAdapter(getActivity(), null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_DATE_SELECTION, selectedDaySpinnerPosition);
    }

    @Override
    protected void loadData(boolean forceRestart) {
        // The list itself is loaded only after the date range arrives and the spinner selects a
        // day.
        if(dateSpinnerViewModel != null){
            dateSpinnerViewModel.loadDateRangeData(forceRestart);
        }
    }

    protected boolean loadList(String query, boolean forceRestart){
        // queryAll is always null for day lists.
        return super.loadList(query, scheduleFilter, null, forceRestart);
    }

    @Override
    protected void setupViewModelCallbacks() {
        super.setupViewModelCallbacks();
        if(dateSpinnerViewModel != null){
            // The date-range callback is attached and cleared together with the list callbacks.
            dateSpinnerViewModel.setCallback(getOnDateRangeFinishLoadingCallback());
        }
    }

    @Override
    protected void clearViewModelCallbacks() {
        super.clearViewModelCallbacks();
        if(dateSpinnerViewModel != null){
            dateSpinnerViewModel.clearCallback();
        }
    }

    @Override
    protected void enableReloadWhenContentChanged(boolean isEnable){
        super.enableReloadWhenContentChanged(isEnable);
        // Keeps both view models in the same reload-on-change state.
        if(dateSpinnerViewModel != null) {
            dateSpinnerViewModel.setEnableReloadWhenContentChanged(isEnable);
        }
    }

    private  ViewModel.ViewModelCallbacks<Cursor> getOnDateRangeFinishLoadingCallback(){
        return new ViewModel.ViewModelCallbacks<Cursor>() {
            @Override public void onLoadFinished(Cursor oldItem, Cursor item) {
                onDateRangeChanged(item);
            }
        };
    }

    protected abstract Uri getSpinnerContentUri(Event selectedEvent);

    protected abstract Uri getSpinnerObservedContentChangeUri(Event selectedEvent);

    protected void onDateRangeChanged(Cursor cursor){
        // Results arriving after detach or before the view exists are ignored.
        if(getActivity() == null || daySpinner == null){
            return;
        }
        Event selectedEvent = Event.getSelectedEvent();
        if(selectedEvent == null ){
            return;
        }
        // The cursor is swapped and the adapter reattached before a position is chosen, so the
        // selection refers to the new date range.
        dateSpinnerAdapter.changeCursor(cursor);
        daySpinner.clearFocus();
        daySpinner.setAdapter(dateSpinnerAdapter);
        setupSelectedSpinnerPosition(selectedEvent);
    }

    protected void setupSelectedSpinnerPosition(Event selectedEvent) {
        Calendar currentCal = Calendar.getInstance(TimeZone.getTimeZone(selectedEvent.getTimeZone()));
        // Example: a saved position of 3 is reused when there are 5 days. With only 2 days it
        // falls back to the date closest to now, and a -1 from that lookup becomes 0.
        int closestSelectedDateIndex = selectedDaySpinnerPosition != -1 &&
                selectedDaySpinnerPosition < dateSpinnerAdapter.getCount() ? selectedDaySpinnerPosition :
                dateSpinnerAdapter.getClosestPositionToDate(selectedEvent, currentCal);
        if (closestSelectedDateIndex == -1) {
            closestSelectedDateIndex = 0;
        }

        daySpinner.setSelection(closestSelectedDateIndex);
    }

    @Override
    protected int getListHeaderDisplayMode(){
        String selectedDate = listViewModel.getSelectedDate();
        // Headers are hidden only for the before-event and after-event entries; any real day gives
        // mode 1.
        boolean isHeaderVisible = !(selectedDate.equals(getString(R.string.schedule_schedule_before_event)) ||
                selectedDate.equals(getString(R.string.schedule_schedule_after_event)));

        return isHeaderVisible ? 1 : 0;
    }

    @Override
    protected int getContentId() {
        // Uses the layout that contains the day spinner looked up in onViewCreated.
        return R.layout.view_schedule_with_dropdown;
    }


}
