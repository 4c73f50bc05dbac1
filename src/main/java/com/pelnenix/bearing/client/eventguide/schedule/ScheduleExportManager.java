package com.pelnenix.bearing.client.eventguide.schedule;

import android.content.Context;
import android.widget.Toast;

import com.pelnenix.bearing.R;

/**
 * Messages of the export of the schedule to the device calendar.
 */
public class ScheduleExportManager {

    public static void showInvalidCalendarDateToast(Context context) {
        if (context != null) {
            Toast.makeText(context, R.string.schedule_my_schedule_export_invalid_date, Toast.LENGTH_LONG).show();
        }
    }
}
