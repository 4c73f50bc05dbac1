package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.arch.lifecycle.ObservedViewModel;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.Days;
import org.joda.time.LocalDate;

/*
    This class is responsible for loading the 'schedule date' information. It also figures out whether
    or not a range view of the schedule make sense or not and will setup a synthetic cursor as such
    when necessary.
 */
public class ScheduleDateSpinnerViewModel extends ObservedViewModel<Cursor> {
    /**
     * The event's start and end dates set how many day rows the spinner gets, and a null event
     * skips loading.
     */
    Event event;
    Uri spinnerUri;
    private String userIdent = "";

    public void setEventAndContentAndObservedUri(Event event, Uri spinnerUri, Uri observedUri){
        this.event = event;
        this.spinnerUri = spinnerUri;
        setObservedUri(observedUri);
    }

    /**
     * Reloads only when forced, when content has changed, or when nothing has loaded yet.
     * Otherwise the cached cursor is delivered again. A null event also takes that path.
     */
    public void loadDateRangeData(boolean forceReload) {
        if(!shouldReload(forceReload) || event == null) {
            deliverResult(data);
            return;
        }
        contentChanged = false;
        // Recording the ident at load time lets onContentChanged reload only when the signed-in
        // user differs from this one.
        userIdent = User.getInstance().getIdent();

        AsyncTask<Void, Void, Cursor> scheduleAsyncTask = new AsyncTask<Void, Void, Cursor>() {
            @Override
            protected Cursor doInBackground(Void... params) {
                Cursor data = ApplicationDelegate.getContext().getContentResolver().query(spinnerUri, null, null, null, null);

                return setupCursorWithEventRange(data, event);
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                deliverResult(cursor);
            }
        };

        scheduleAsyncTask.execute();
    }

    @Override
    protected void deliverResult(Cursor newData) {
        // A replaced cursor is closed here. Delivering the same cursor again leaves it open.
        if(newData != data && data != null) {
            //We want to hand over to the system for clean up.  There should not be any active cursors
            //at this point.
            if(data != null && !data.isClosed()) {
                //close our previous references, just to be safe
                data.close();
            }
        }

        super.deliverResult(newData);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        //Refresh the schedule data if the user ident has changed.
        if (!User.getInstance().getIdent().equals(userIdent)) {
            // The reload is forced only when the signed-in user has changed since the last load.
            loadDateRangeData(true);
        }
    }

    @Override
    protected IntentFilter getBroadcastIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        //Listen for schedule item changes
        intentFilter.addAction("com.pelnenix.schedule.scheduleItemsChanged");
        return intentFilter;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        if(data != null && !data.isClosed()){
            data.close();
        }
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        super.onBroadcastReceived(context, intent);

        onContentChanged();
    }

    private boolean shouldReload(boolean forceReload) {
        return data == null || contentChanged || forceReload;
    }

    public Cursor setupCursorWithEventRange(Cursor data, Event event) {
        LocalDate startDate = new LocalDate(event.getStartDate());
        LocalDate endDate = new LocalDate(event.getEndDate());

        // Inclusive of both ends: an event starting and ending on the same day gives 0 + 1 = 1 day
        // row, and a three-day event gives 2 + 1 = 3.
        int numberOfDays = Days.daysBetween(startDate, endDate).getDays() + 1;

        //use a synthetic cursor for just the individual days
        if(numberOfDays <= 7) {
            String scheduleBeforeEvent = ApplicationDelegate.getContext().getString(R.string.schedule_schedule_before_event);
            String scheduleAfterEvent = ApplicationDelegate.getContext().getString(R.string.schedule_schedule_after_event);

            // The before and after marker rows are kept only when the first or last queried row
            // carries exactly that localized label text.
            boolean shouldAddDateInfoBeforeSpinnerRow = data.getCount() > 0 && data.moveToFirst() && (scheduleBeforeEvent.equals(data.getString(data.getColumnIndex("display_text"))));
            boolean shouldAddDateInfoAfterSpinnerRow = data.getCount() > 0 && data.moveToLast() && (scheduleAfterEvent.equals(data.getString(data.getColumnIndex("display_text"))));

            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "display_text"});
            int spinnerValueCounter = 0;

            //put a spinner data to indicate that schedule items occur before the event start date
            if (shouldAddDateInfoBeforeSpinnerRow) {
                matrixCursor.addRow(new Object[]{spinnerValueCounter++, scheduleBeforeEvent});
            }

            Calendar calendar = (event.getStartCalendar());

            // Each pass formats the current day and then advances the calendar by one, so the rows
            // run in day order from the event start.
            for (int day = 0; day < numberOfDays; day++) {
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;
                int date = calendar.get(Calendar.DATE);
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

                // Month is shifted to 1-based, and day of week to 0 for Sunday through 6 for
                // Saturday. Ids run contiguously from 0, continuing after the optional before row.
                matrixCursor.addRow(new Object[]{spinnerValueCounter++, String.format(Locale.getDefault(), "%d %02d %02d %d", year, month, date, dayOfWeek)});

                calendar.add(Calendar.DATE, 1);
            }

            //put a spinner data to indicate that schedule items occur after the event end date
            if (shouldAddDateInfoAfterSpinnerRow) {
                matrixCursor.addRow(new Object[]{spinnerValueCounter++, scheduleAfterEvent});
            }

            // The queried cursor is closed once its marker rows have been read, because only the
            // synthetic cursor is returned.
            data.close();
            data = matrixCursor;
        }
        //use a synthetic cursor for the whole range
        else if(data != null && data.getCount() <= 0) {
            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "display_text"});
            Calendar calendar = event.getStartCalendar();

            matrixCursor.addRow(new Object[]{1, String.format(Locale.getDefault(), "%d %02d %02d %d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.DAY_OF_WEEK) - 1)});

            data.close();
            data = matrixCursor;
        }

        return data;
    }
}
