package com.pelnenix.bearing.client.eventguide.messaging.util;

import android.content.Context;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.date.DateUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Simple formatter class to provide human-friendly relative timestamps.
 */
public class InboxTimestampFormatter {

    /**
     * SimpleDateFormat is not thread-safe, so one formatter instance should not be shared across
     * threads.
     */
    private final DateFormat timeOfDayFormatter = new SimpleDateFormat("h:mm a");
    private final DateFormat dayOfWeekFormatter = new SimpleDateFormat("EEEE");
    private final DateFormat dateFormatter;

    /* Keep a cache of this as an optimization */
    private Calendar lastWeek;

    /**
     * Create instances of the date formatters based on the current context during creation.
     */
    public InboxTimestampFormatter(Context context) {
        this.dateFormatter = android.text.format.DateFormat.getDateFormat(context);

        // The boundary is fixed when the formatter is built, so the seven days count back from
        // creation time, not from each call.
        lastWeek = Calendar.getInstance();
        lastWeek.add(Calendar.DAY_OF_MONTH, -7);
    }

    /**
     * Return a relative timestamp given a time in milliseconds.
     */
    public String timestampForTime(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        // Today and yesterday are checked first, so they win over the weekday name. before() is
        // strict. With lastWeek at Wed 10:00, a message from Wed 09:00 gets a date, and one from
        // 11:00 gets "Wednesday".
        if (DateUtility.isToday(calendar)) {
            return timeOfDayFormatter.format(calendar.getTime());
        } else if (DateUtility.isYesterday(calendar)) {
            // This uses the application context, not the one passed to the constructor.
            return ApplicationDelegate.getContext().getString(R.string.messaging_timestamps_yesterday);
        } else if (lastWeek.before(calendar)) {
            return dayOfWeekFormatter.format(calendar.getTime());
        } else {
            return dateFormatter.format(calendar.getTime());
        }
    }
}
