/*
 * Lays out one row per schedule item of an hour, each with its start time, name and location.
 * setupView flattens the quarter-hour groups into items in TimeInterval order and adds the rows in
 * that order. Items and child views therefore share indexes, which update relies on to dim the
 * items that have ended. Tapping a row builds an activity detail intent or, for other items, an
 * appointment intent.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.myschedule.AppointmentDetailIntentBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The items of the user's schedule starting in one hour of a day, in the order of their quarter hours. A tap opens
 * an item; items that have ended are dimmed ({@link #update()}).
 */
public class SummaryScheduleItemView extends LinearLayout {

    /**
     * Times are shown in the zone given to setTimeZone, or the device's default until then, so set
     * the zone before setupView.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    /**
     * Kept in the same order as the child rows and rebuilt on each setupView.
     */
    private final List<ScheduleItem> items = new ArrayList<>();

    public SummaryScheduleItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void setTimeZone(TimeZone timeZone) {
        timeFormat.setTimeZone(timeZone);
    }

    /**
     * Shows the items of the hour ("h a") of the day (yyyy-MM-dd), grouped by quarter hour.
     */
    public void setupView(String date, String hour, Map<ScheduleItem.TimeInterval, List<ScheduleItem>> groupedItems) {
        // The old rows and items are cleared first, so a reused view shows only the new hour; a
        // null map leaves the view empty.
        removeAllViews();
        items.clear();
        if (groupedItems != null) {
            for (ScheduleItem.TimeInterval interval : ScheduleItem.TimeInterval.values()) {
                List<ScheduleItem> intervalItems = groupedItems.get(interval);
                if (intervalItems != null) {
                    items.addAll(intervalItems);
                }
            }
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final ScheduleItem item : items) {
            View row = inflater.inflate(R.layout.list_item_my_schedule_summary, this, false);
            ((TextView) row.findViewById(R.id.my_schedule_summary_time)).setText(
                    item.getStartDatetime() != null ? timeFormat.format(item.getStartDatetime()) : "");
            ((TextView) row.findViewById(R.id.my_schedule_summary_name)).setText(item.getName());
            TextView location = (TextView) row.findViewById(R.id.my_schedule_summary_location);
            location.setText(item.getLocation());
            // A null or empty location hides the field, so the row keeps no empty line.
            location.setVisibility(item.getLocation() == null || item.getLocation().isEmpty() ? GONE : VISIBLE);
            row.setOnClickListener(v -> openItem(v.getContext(), item));
            addView(row);
        }
        update();
    }

    private static void openItem(Context context, ScheduleItem item) {
        Intent intent;
        // Items linked to a session open the session's detail by its record oid; all others go
        // through AppointmentDetailIntentBuilder by the item's own oid.
        if ("activities".equals(item.getEntityTableName())) {
            String url = Uri.parse("nx://detail").buildUpon().appendQueryParameter("tableName", "activities")
                    .appendQueryParameter("oid", item.getEntityRecordOid()).toString();
            intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url);
        } else {
            intent = new AppointmentDetailIntentBuilder(Event.getSelectedEvent(), item.getOid(), item.getName(),
                    item.getAppointmentType()).build(context);
        }
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Dims the items that have ended.
     */
    public void update() {
        Date now = new Date();
        // Stops at the shorter of the items list and the child views.
        for (int i = 0; i < items.size() && i < getChildCount(); i++) {
            Date end = items.get(i).getEndDatetime();
            // For example, an item that ended at 10:30 and is checked at 10:45 is drawn at half
            // opacity; a null end keeps the item fully shown.
            getChildAt(i).setAlpha(end != null && end.before(now) ? 0.5f : 1f);
        }
    }
}
