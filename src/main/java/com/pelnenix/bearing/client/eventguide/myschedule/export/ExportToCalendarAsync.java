package com.pelnenix.bearing.client.eventguide.myschedule.export;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;

/**
 * Writes the user's schedule to the device calendar: the event's local calendar (created or updated) and an entry
 * per schedule item. Tells the user how many items were exported.
 */
public class ExportToCalendarAsync extends AsyncTask<Void, Void, Integer> {

    private final Context context;
    private final Integer calendarColor;

    public ExportToCalendarAsync(Context context, Integer calendarColor) {
        this.context = context.getApplicationContext();
        this.calendarColor = calendarColor;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        CalendarExporter exporter = new CalendarExporter(context);
        String account = "com.pelnenix." + Event.getSelectedEventOid();
        if (!exporter.createCalendar(account, calendarColor != null ? calendarColor : Color.BLUE) || !exporter.exportEvents()) {
            return -1;
        }
        return exporter.getCalendarEventCount();
    }

    @Override
    protected void onPostExecute(Integer count) {
        String message = count < 0 ? context.getString(R.string.schedule_my_schedule_export_failed)
                : context.getResources().getQuantityString(R.plurals.schedule_my_schedule_export_done, count, count);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
