package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.bearing.R;

/**
 * The tab of the event's schedule.
 */
public class ScheduleListTab extends ScheduleTab {

    public ScheduleListTab() {
        // Every instance has the same id, title and nx url.
        super(R.id.schedule_tab, R.string.schedule_schedule_tab_title, false, "nx://activities");
    }
}
