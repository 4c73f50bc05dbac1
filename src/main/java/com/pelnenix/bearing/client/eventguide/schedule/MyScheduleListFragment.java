package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentRequirements;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleUpdateStatus;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.ExportCalendarDialogFragment;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.BaseScheduleListViewModel;
import com.pelnenix.bearing.client.eventguide.schedule.viewmodel.MyScheduleListViewModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

import java.util.Calendar;
import java.util.TimeZone;

public class MyScheduleListFragment extends MultiDaysScheduleListFragment {
    /**
     * Created lazily on registration and set to null on unregistration, so each onStart after an
     * onStop builds a fresh receiver instance.
     */
    private BroadcastReceiver receiver;
    /**
     * Written by onActivityResult. setupSelectedSpinnerPosition only reads it, so it stays set
     * until handleAutoScrolledPosition has used and cleared it.
     */
    private ScheduleItem addedScheduleItem;
    /**
     * Kept from onPrepareOptionsMenu so the background export check can change the item later;
     * while it is null, showExportButton does nothing.
     */
    Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment, and the export item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.myschedule_fragment_tabs, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        this.menu = menu;
        // Each menu preparation starts a new background check, so the item's visibility follows
        // the current schedule data.
        showExportButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_export) {
            exportSchedule();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and removing in onStop means create-appointment broadcasts are handled
        // only while the fragment is started.
        registerBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    private void registerBroadcastReceiver() {
        // LocalBroadcastManager needs a context; when detached, nothing is registered until the
        // next onStart.
        if (getActivity() == null) {
            return;
        }

        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Calling equalsIgnoreCase on the literal makes a missing "source" extra
                    // (null) compare false instead of throwing.
                    if ("nx://mySchedule".equalsIgnoreCase(intent.getStringExtra("source"))) {
                        AppointmentRequirements.handleOpenCreateAppointment(MyScheduleListFragment.this);
                    }
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter("com.pelnenix.appointment.create");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
    }

    private void unregisterBroadcastReceiver() {
        // The field is cleared before the activity check, so even when detached the next
        // registration creates a new receiver.
        BroadcastReceiver receiver = this.receiver;
        this.receiver = null;
        if (getActivity() == null) {
            return;
        }
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 1234 is handled; any other code or result is
        // left to the superclass call above.
        if (resultCode == Activity.RESULT_OK && requestCode == 1234) {
            MyScheduleUpdateStatus myScheduleUpdateStatus = MyScheduleUpdateStatus.getInstance();
            // Resets the shared MyScheduleUpdateStatus flag when it is set.
            if (myScheduleUpdateStatus.isUpdated()) {
                myScheduleUpdateStatus.setUpdated(false);
            }
            // With result data, the added item is kept for day selection and scrolling; with no
            // data, a toast reports the appointment as pending instead.
            if (data != null) {
                addedScheduleItem = data.getParcelableExtra("addedScheduleItem");
            } else {
                AppointmentRequirements.handleActivityResultToast(getContext(), R.string.appointment_create_pending);
            }
        }
    }

    @Override
    protected int getListEmptyViewMode() {
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        if (activeEvent != null && activeEvent.isSessionSchedulingEnabled()) {
            return 3;
        } else {
            return 4;
        }
    }

    @Override
    protected Uri getSpinnerObservedContentChangeUri(Event event) {
        // Spinner content changes are observed on the "my-schedule" list URI of the given event,
        // while the day entries come from its my-schedule dates URI below.
        return EventContentProvider.buildListUri(event, "my-schedule").build();
    }

    @Override
    protected Uri getSpinnerContentUri(Event event) {
        return EventContentProvider.buildMyScheduleDatesUri(event);
    }

    @Override
    protected Class<? extends BaseScheduleListViewModel> getListViewModelClass() {
        return MyScheduleListViewModel.class;
    }

    @Override
    protected Uri getObservedUri() {
        // Built from Event.getSelectedEvent() on each call, not from the active event used
        // elsewhere in this class.
        return EventContentProvider.buildListUri(Event.getSelectedEvent(), "my-schedule").build();
    }

    @Override
    protected String getAnalyticsTitle() {
        return getString(R.string.analytics_my_schedule_page_view_title);
    }

    /**
     * Computes the export status off the main thread. VALID shows the export item; any other
     * status hides it, and INVALID_DATE also shows a toast.
     */
    private void showExportButton() {
        if (menu == null) {
            return;
        }
        new AsyncTask<Void, Void, ScheduleExportStatus>() {
            @Override
            protected ScheduleExportStatus doInBackground(Void... voids) {
                return new ScheduleExportHelper().doesMyScheduleItemsContainValidDate();
            }

            @Override
            protected void onPostExecute(ScheduleExportStatus status) {
                // Reads the menu field when the task finishes, so it acts on whichever menu was
                // prepared most recently.
                MenuItem item = menu.findItem(R.id.action_export);
                if (item == null) {   // the menu was made again meanwhile, without this tab's items
                    return;
                }
                if (status == ScheduleExportStatus.VALID) {
                    item.setVisible(true);
                    return;
                }

                item.setVisible(false);
                if (status == ScheduleExportStatus.INVALID_DATE) {
                    ScheduleExportManager.showInvalidCalendarDateToast(getActivity());
                }
            }
        }.execute();
    }

    /**
     * Expects an attached activity; it is reached from a menu item selection, and it adds the
     * dialog under the tag "export_calendar_dialog".
     */
    private void exportSchedule() {
        ExportCalendarDialogFragment exportCalendarDialog = new ExportCalendarDialogFragment();
        getActivity().getSupportFragmentManager().beginTransaction().add(exportCalendarDialog, "export_calendar_dialog").commit();
    }

    @Override
    protected void setupSelectedSpinnerPosition(Event activeEvent) {
        if (addedScheduleItem != null) {
            // The calendar uses the event's time zone, so day fields are read as event-local time;
            // for example, an instant at 23:30 UTC at an event in UTC+2 reads as 01:30 on the next
            // day.
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(activeEvent.getTimeZone()));
            calendar.setTime(addedScheduleItem.getStartDatetime());
            int dateFilterIndex = dateSpinnerAdapter.getClosestPositionToDate(activeEvent, calendar);
            // When no spinner position matches the date (-1), the first day is selected.
            daySpinner.setSelection(dateFilterIndex == -1 ? 0 : dateFilterIndex);
        } else {
            super.setupSelectedSpinnerPosition(activeEvent);
        }
    }

    @Override
    protected void handleAutoScrolledPosition(boolean autoScroll) {
        Event activeEvent = ActiveEventHelper.getActiveEvent(this);
        // Returning here leaves addedScheduleItem set, so a later call can still scroll to it.
        if (activeEvent == null || getRecyclerView() == null) return;

        if (addedScheduleItem != null) {
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(activeEvent.getTimeZone()));
            calendar.setTime(addedScheduleItem.getStartDatetime());
            int position = adapter.getPositionByOidAndStartDate(addedScheduleItem.getOid(), calendar);
            // An item not found in the adapter (-1) scrolls to the top instead.
            getRecyclerView().scrollToPosition(position == -1 ? 0 : position);
            // Cleared after the scroll so later loads fall back to the superclass auto-scroll
            // behavior.
            addedScheduleItem = null;
        } else {
            super.handleAutoScrolledPosition(autoScroll);
        }
    }

    @Override
    protected void postOnLoadFinished() {
        // Rechecks export validity after every load, because the loaded items decide whether any
        // valid date exists.
        showExportButton();
    }

}
