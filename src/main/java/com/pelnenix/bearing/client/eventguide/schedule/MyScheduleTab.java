package com.pelnenix.bearing.client.eventguide.schedule;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentRequirements;
import com.pelnenix.bearing.client.model.Event;

public class MyScheduleTab extends ScheduleTab {
    Event event;

    public MyScheduleTab(Event event) {
        // The source key must equal the one MyScheduleListFragment's receiver checks, or the add
        // button's broadcast is ignored there.
        super(R.id.my_schedule_tab, R.string.schedule_my_schedule_tab_title, true, "nx://mySchedule");
        this.event = event;
    }
    @Override
    public boolean isAddButtonSupported() {
        return AppointmentRequirements.isAppointmentCreationAllowed(event);
    }
}
