/*
 * Copies the user's non-declined schedule items that they may view into a local Android calendar
 * that belongs to the selected event. createCalendar inserts or updates the calendar row, keyed by
 * the account name "com.pelnenix." plus the event oid and the local account type. exportEvents
 * needs that calendar to exist already: it looks up its id and returns false if there is none.
 * Each schedule item becomes an event row with CUSTOM_APP_URI set to the item's oid, so running
 * the export again updates rows instead of adding duplicates. The context is held weakly, and
 * every entry point fails when it is gone.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.export;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jsoup.Jsoup;

public class CalendarExporter {
    private final static String TAG = CalendarExporter.class.getSimpleName();
    /**
     * A weak reference keeps the exporter from holding the context alive, so each method must
     * fetch it again and check it for null.
     */
    private WeakReference<Context> contextRef;
    /**
     * Stays null until getFilteredScheduleItem first runs. After that it is kept for the life of
     * this object, so later schedule changes are not seen by this exporter.
     */
    private List<ScheduleItem> filteredScheduleItem;
    /**
     * Set by getCalendarEventContentValues and 0 until an export has mapped events.
     */
    private int calendarEventCount;

    public CalendarExporter(final Context context) {
        contextRef = new WeakReference<Context>(context);
    }

    public boolean createCalendar(String ownerAccount, final int calendarColor) {

        final Context context = contextRef.get();
        if (context == null) {
            CCLogger.error(TAG, "createCalendar", "Unable to create calendar. Context is undefined.");
            return false;
        }

        ContentValues values = getCalendarContentValues(ownerAccount, calendarColor);
        if(values == null) {
            return false;
        }

        // Writing the Calendars table requires acting as a sync adapter, which means the account
        // name and type must be passed as query parameters together with CALLER_IS_SYNCADAPTER.
        Uri.Builder calUri = CalendarContract.Calendars.CONTENT_URI.buildUpon();
        calUri.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "com.pelnenix." + Event.getSelectedEventOid());
        calUri.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        calUri.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");

        // Looks up the calendar using the same account name and type that getCalendarContentValues
        // writes, so an existing row is found instead of a second one being inserted.
        long calendarId = getCalendarId();
        if(calendarId != -1) {
            // If calendar is already created just update it.
            ContentValues updateValues = getUpdateCalendarContentValues(values);
            // The id is appended to the sync-adapter URI so the update also runs as the sync
            // adapter. Only name, display name, color and time zone are changed.
            Uri updateUri = ContentUris.withAppendedId(calUri.build(), calendarId);
            context.getContentResolver().update(updateUri, updateValues, null, null);
        }else {
            context.getContentResolver().insert(calUri.build(), values);
        }

        // Returns true once the insert or update has been issued; neither call's result is
        // checked.
        return true;
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean exportEvents() {
        final Context context = contextRef.get();
        if (context == null) {
            CCLogger.error(TAG, "exportEvents", "Unable to export events. Context is undefined.");
            return false;
        }
        // The calendar must have been created by createCalendar first; otherwise this logs an
        // error and the method returns false.
        long calendarId = getCalendarId();
        if(calendarId == -1) {
            CCLogger.error(TAG, "exportEvents", "Unable to get export events. Calendar does not exist.");}
        else {
            List<ContentValues> values = getCalendarEventContentValues(calendarId);
            for (ContentValues value : values) {
                // "customAppUri" is the column name of CUSTOM_APP_URI, which holds the schedule
                // item oid, so a match means the item was exported before.
                long eventId = getEventId(value.getAsString("customAppUri"));
                if(eventId == -1) {
                    // Event rows go through the plain Events URI, not as a sync adapter.
                    context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, value);
                }else {
                    ContentValues updateValues = getUpdateEventContentValues(value);
                    Uri updateUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                    context.getContentResolver().update(updateUri, updateValues, null, null);
                }

            }
            // Returns true even when there were no schedule items to export.
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    ContentValues getUpdateEventContentValues(final ContentValues exportedValues) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(CalendarContract.Events.DESCRIPTION, exportedValues.getAsString("description"));
        updateValues.put(CalendarContract.Events.DTSTART, exportedValues.getAsLong("dtstart"));
        updateValues.put(CalendarContract.Events.DTEND, exportedValues.getAsLong("dtend"));
        updateValues.put(CalendarContract.Events.TITLE, exportedValues.getAsString("title"));
        updateValues.put(CalendarContract.Events.EVENT_LOCATION, exportedValues.getAsString("eventLocation"));
        return updateValues;
    }

    /**
     * Build what values the calendar should have when it is created.
     */
    ContentValues getCalendarContentValues(String ownerAccount, final int calendarColor) {

        // With no selected event this returns null, and createCalendar then returns false.
        final Event event = Event.getSelectedEvent();
        if(event == null) {
            CCLogger.error(TAG, "getCalendarContentValues", "Unable to get calendar content values. No event is selected.");
            return null;
        }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, event.getShortName());
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, event.getName());
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, calendarColor);
        // The calendar uses the device's default zone, while each event row carries the event's
        // zone in EVENT_TIMEZONE.
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
        // Must match the account name used in createCalendar's URI and getCalendarId's query, or
        // the calendar could not be found again.
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, "com.pelnenix." + event.getOid());
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ownerAccount);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);

        return values;
    }

    /**
     * Copies only the fields that should change on an existing calendar. Account, access level,
     * owner and sync flags are left as they were at insert.
     */
    ContentValues getUpdateCalendarContentValues(ContentValues values) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(CalendarContract.Calendars.NAME, values.getAsString(CalendarContract.Calendars.NAME));
        updateValues.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, values.getAsString(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
        updateValues.put(CalendarContract.Calendars.CALENDAR_COLOR, values.getAsInteger(CalendarContract.Calendars.CALENDAR_COLOR));
        updateValues.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, values.getAsString(CalendarContract.Calendars.CALENDAR_TIME_ZONE));
        return updateValues;
    }

    private long getCalendarId() {

        final Context context = contextRef.get();
        if (context == null) {
            CCLogger.error(TAG, "getCalendarId" , "Unable to get calendar id. Context is not defined.");
            return -1;
        }

        final String[] CALENDAR_ID_QUERY_PROJECTION = new String[] {"_id"};
        // Selects the calendar by account name and local account type, with both values bound as
        // arguments.
        final String CALENDAR_ID_QUERY_SELECTION = CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND " + CalendarContract.Calendars.ACCOUNT_TYPE + " = ? ";
        final String[] CALENDAR_ID_QUERY_SELECTION_ARGS = {
                "com.pelnenix." + Event.getSelectedEventOid(),
                CalendarContract.ACCOUNT_TYPE_LOCAL
        };

        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor userCursor = contentResolver.query(CalendarContract.Calendars.CONTENT_URI,
                CALENDAR_ID_QUERY_PROJECTION, CALENDAR_ID_QUERY_SELECTION, CALENDAR_ID_QUERY_SELECTION_ARGS, null);


        if(userCursor != null) {
            try {
                if(userCursor.moveToFirst()) {
                    // If several calendars match, the first row the provider returns is used.
                    return userCursor.getLong(0);
                }
            } finally {
                // The finally block closes the cursor even when the method returns from inside the
                // try.
                userCursor.close();
            }
        }

        // -1 means no calendar: the context is gone, the query gave no cursor, or no row matched.
        return -1;
    }

    private long getEventId(String customUri) {


        final Context context = contextRef.get();
        if (context == null) {
            CCLogger.error(TAG, "getEventId" ,"Unable to get event id. Context is not defined.");
            return -1;
        }

        final String[] CALENDAR_ID_QUERY_PROJECTION = new String[] {"_id"};
        // Matches on CUSTOM_APP_URI across all calendars, not only the one being exported to.
        final String CALENDAR_ID_QUERY_SELECTION = CalendarContract.Events.CUSTOM_APP_URI  + " = ? ";
        final String[] CALENDAR_ID_QUERY_SELECTION_ARGS = {
               customUri
        };

        final ContentResolver contentResolver = context.getContentResolver();
        final Cursor userCursor = contentResolver.query(CalendarContract.Events.CONTENT_URI,
                CALENDAR_ID_QUERY_PROJECTION, CALENDAR_ID_QUERY_SELECTION, CALENDAR_ID_QUERY_SELECTION_ARGS, null);


        if(userCursor != null) {
            try {
                if(userCursor.moveToFirst()) {
                    return userCursor.getLong(0);
                }
            } finally {
                userCursor.close();
            }
        }

        return -1;
    }


    /**
     * Map the my schedule event items to calendar event items.
     */
    @SuppressLint("InlinedApi")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    List<ContentValues> getCalendarEventContentValues(long calId) {

       List<ContentValues> events = new ArrayList<ContentValues>();
        for (ScheduleItem scheduleItem : getFilteredScheduleItem()) {
            final ContentValues values = new ContentValues();
            String details;
            String location;

            // For "activities" items, the description and location come from the linked Session
            // record instead of the schedule item itself.
            if("activities".equals(scheduleItem.getEntityTableName())) {
                // Pull description from inner schedule item object
                final Session sessionObj = Session.findFirstByOid(Session.class, scheduleItem.getEntityRecordOid());
                details = sessionObj.getSessionDescription();
                location = sessionObj.getLocationName();
            }
            else {
                details =  scheduleItem.getNote();
                location = scheduleItem.getLocation();
            }

            if(!TextUtils.isEmpty(details)) {
                // Jsoup turns HTML into plain text, so "<p>Intro <b>talk</b></p>" is stored as
                // "Intro talk".
                values.put(CalendarContract.Events.DESCRIPTION, Jsoup.parse(details).text());
            }

            if(!TextUtils.isEmpty(location)) {
                values.put(CalendarContract.Events.EVENT_LOCATION, location);
            }

            Date startTime = scheduleItem.getStartDatetime();
            if(startTime != null) {
                // Start and end are stored as epoch milliseconds. A missing time leaves that
                // column out of the row entirely.
                values.put(CalendarContract.Events.DTSTART, startTime.getTime());
            }

            Date endtime = scheduleItem.getEndDatetime();
            if(endtime != null) {
                values.put(CalendarContract.Events.DTEND, endtime.getTime());
            }
            values.put(CalendarContract.Events.TITLE, scheduleItem.getName());
            values.put(CalendarContract.Events.CALENDAR_ID, calId);
            // The event's zone is added only when the selected event has one.
            TimeZone tz = Event.getSelectedEventTimeZone();
            if(tz != null) {
                values.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());
            }
            values.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PUBLIC); // 3
            values.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED); // 1
            // 0 marks the event as timed rather than all-day.
            values.put(CalendarContract.Events.ALL_DAY, 0);
            values.put(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, 1);
            values.put(CalendarContract.Events.GUESTS_CAN_MODIFY, 0);
            values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Reminders.AVAILABILITY_BUSY); //0
            values.put(CalendarContract.Events.CUSTOM_APP_URI, scheduleItem.getOid()); // Identifies the schedule item the event came from
            events.add(values);
        }
        // One row is built per filtered schedule item, so this equals the number of items
        // exported.
        calendarEventCount = events.size();
        return events;
    }

    public int getCalendarEventCount() {
        return calendarEventCount ;
    }

    /**
     * Returns the non-declined schedule items the user is allowed to view.
     * The list is built on the first call and cached afterwards.
     * @return List of schedule items the user is allowed to view.
     */
    public List<ScheduleItem> getFilteredScheduleItem() {
        // Returns the cached list on every call after the first, even if it is empty.
        if(filteredScheduleItem != null) {
             return filteredScheduleItem;
        }

        final List<ScheduleItem> list = ScheduleItem.findAllNonDeclinedScheduleItems();
        List<ScheduleItem> filteredList = new ArrayList<ScheduleItem>();
        for (ScheduleItem scheduleItem : list) {
            // Keeps only items whose entity the user's group restrictions allow them to view.
            if (GroupRestriction.isUserAllowedToViewEntity(scheduleItem.getEntityTableName(), scheduleItem.getEntityRecordOid())) {
                filteredList.add(scheduleItem);
            }
        }
        this.filteredScheduleItem = filteredList;

        return filteredScheduleItem;
    }
}
