package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.content.Context;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.util.date.DateUtility;

/**
 * The head of an appointment: what, when, where, who asked; the user's answer to the invitation.
 */
public class AppointmentDetailMainSectionViewModel {

    public Appointment appointment;

    public static AppointmentDetailMainSectionViewModel newInstance(Appointment appointment) {
        AppointmentDetailMainSectionViewModel viewModel = new AppointmentDetailMainSectionViewModel();
        viewModel.appointment = appointment;
        return viewModel;
    }

    public void acceptAppointment(Context context) {
        appointment.appointmentState.set(ScheduleItemInvitee.State.ACCEPTED);
    }

    public void declineAppointment(Context context) {
        appointment.appointmentState.set(ScheduleItemInvitee.State.DECLINED);
    }

    /**
     * @return the start and end of the appointment in the event's time zone, e.g. "Mon, May 12, 9:00 AM - 10:00 AM"
     */
    public String getReadableAppointmentDateTime() {
        if (appointment == null || appointment.getAppointmentStartDateTime() == null) {
            return "";
        }
        return DateUtility.formatDisplayableStartAndEndDate(appointment.getAppointmentStartDateTime(),
                appointment.getAppointmentEndDateTime(), Event.getSelectedEventTimeZone());
    }

    /**
     * @return whether the user can answer the invitation (invited, not the organizer)
     */
    public int getAnswerButtonsVisibility() {
        return appointment != null && !appointment.isSelfRequester() && appointment.appointmentState.get() != null
                ? View.VISIBLE : View.GONE;
    }
}
