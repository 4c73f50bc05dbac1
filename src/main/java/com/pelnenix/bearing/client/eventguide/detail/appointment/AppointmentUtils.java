package com.pelnenix.bearing.client.eventguide.detail.appointment;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;

/**
 * Counts of the user's appointments.
 */
public class AppointmentUtils {

    /**
     * @return the number of appointments the scheduler recommended to the user (appointment type "recommended")
     */
    public static int getAppointmentRecommendationsCount(Event event) {
        if (event == null || !event.getOid().equals(Event.getSelectedEventOid())) {
            return 0;
        }
        return (int) SyncObject.getCount(ScheduleItem.class, "appointment_type = ? AND IFNULL(status, '') != ?",
                "recommended", ScheduleItem.Status.deleted.name());
    }
}
