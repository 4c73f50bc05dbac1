package com.pelnenix.bearing.client.eventguide.schedule.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The days of the schedule for its day spinner. Rows (_id, display_text) hold a day as "yyyy MM dd w" (w the day of
 * the week, 0 for Sunday) or the text of the before-event / after-event rows.
 */
public class DateSpinnerAdapter extends CursorAdapter {

    private final SimpleDateFormat rowFormat = new SimpleDateFormat("yyyy MM dd", Locale.US);
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final SimpleDateFormat labelFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());

    public DateSpinnerAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        TimeZone utc = TimeZone.getTimeZone("UTC");
        rowFormat.setTimeZone(utc);
        dayFormat.setTimeZone(utc);
        labelFormat.setTimeZone(utc);
    }

    private String getDisplayText(int position) {
        Cursor cursor = getCursor();
        if (cursor == null || !cursor.moveToPosition(position)) {
            return "";
        }
        String text = cursor.getString(cursor.getColumnIndexOrThrow("display_text"));
        return text != null ? text : "";
    }

    /** @return the day of the row, null for the before-event / after-event rows */
    private Date getDay(String displayText) {
        if (displayText.length() < 10) {
            return null;
        }
        try {
            return rowFormat.parse(displayText.substring(0, 10));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * @return the row's day as "yyyy-MM-dd", or the text of a before-event / after-event row
     */
    public String getFormattedItem(int position) {
        String text = getDisplayText(position);
        Date day = getDay(text);
        return day != null ? dayFormat.format(day) : text;
    }

    /**
     * @return the row of the calendar's day, else the first day after it (the last row if none), -1 without rows
     */
    public int getClosestPositionToDate(Event event, Calendar calendar) {
        if (getCount() == 0) {
            return -1;
        }
        String target = String.format(Locale.US, "%04d-%02d-%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        int lastDay = -1;
        for (int i = 0; i < getCount(); i++) {
            Date day = getDay(getDisplayText(i));
            if (day == null) {
                continue;
            }
            String formatted = dayFormat.format(day);
            if (formatted.compareTo(target) >= 0) {
                return i;
            }
            lastDay = i;
        }
        return lastDay != -1 ? lastDay : 0;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.spinner_item, parent, false);
    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String text = cursor.getString(cursor.getColumnIndexOrThrow("display_text"));
        Date day = text != null ? getDay(text) : null;
        ((TextView) view).setText(day != null ? labelFormat.format(day) : text);
    }
}
