/*
 * Drives one row of the invitations list from an Appointment. The row's right button label and
 * left button visibility depend on whether the current user requested the appointment and on its
 * invitee state, and a tap on the right button becomes an edit, accept or decline. Accepting and
 * declining first run the superclass behaviour and then send the current user's new invitee state
 * through a MyScheduleHandler. Declining and editing also post a local broadcast that carries the
 * appointment. newInstance sets appointment, and the other methods read it without a null check.
 */
package com.pelnenix.bearing.client.eventguide.invitations.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.eventguide.myschedule.AppointmentDetailIntentBuilder;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.List;

/**
 * ViewModel for an invitation list item to
 * handle interactions and display relationships for the object.
 */
public class InvitationsListItemViewModel extends AppointmentDetailMainSectionViewModel {

    private MyScheduleHandler handler = new MyScheduleHandler();

    public static InvitationsListItemViewModel newInstance(Appointment appointment) {
        InvitationsListItemViewModel viewModel = new InvitationsListItemViewModel();
        viewModel.appointment = appointment;
        return viewModel;
    }

    /**
     * Accept an appointment.
     */
    @Override
    public void acceptAppointment(Context context) {
        super.acceptAppointment(context);
        // Sends ACCEPTED for the current user's ident on this appointment's oid, tagged with the
        // invitation action context; unlike decline, no broadcast follows.
        handler.updateInviteeAsync(appointment.getOid(), User.getInstance().getIdent(),
                ScheduleItemInvitee.State.ACCEPTED, TrackedParameterContext.ACTION_CONTEXT_INVITATION);
    }

    private void sendAppointmentNotification(Context context, String notificationAction) {
        // The caller's string becomes the Intent action, and the appointment rides along as an
        // extra; LocalBroadcastManager delivers it only to receivers registered with it in this
        // process.
        Intent intent = new Intent(notificationAction);
        intent.putExtra("com.pelnenix.notifications.data.appointment", appointment);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void declineAppointment(Context context) {
        super.declineAppointment(context);

        handler.updateInviteeAsync(appointment.getOid(), User.getInstance().getIdent(),
                ScheduleItemInvitee.State.DECLINED, TrackedParameterContext.ACTION_CONTEXT_INVITATION);
        // The declined broadcast goes out after the state update has been handed to the handler.
        sendAppointmentNotification(context, "com.pelnenix.nofitication.appointment.declined");
    }

    void editAppointment(Context context) {
        sendAppointmentNotification(context, "com.pelnenix.appointment.edit");
    }

    public void rightButtonAction(Context context) {
        // Self-requested appointments always edit; otherwise DECLINED flips to accept, and any
        // other state, including PENDING or a null state, declines. getRightButtonText follows the
        // same branches so the label matches the action.
        if (this.appointment.isSelfRequester()) {
            editAppointment(context);
        } else {
            ScheduleItemInvitee.State state = this.appointment.appointmentState.get();

            if (ScheduleItemInvitee.State.DECLINED.equals(state)) {
                acceptAppointment(context);
            } else {
                declineAppointment(context);
            }
        }
    }

    public int getLeftButtonVisibility() {

        // Starts hidden, so self-requested rows and accepted or declined invitations keep the left
        // button gone.
        int visibility = View.GONE;
        if (!this.appointment.isSelfRequester()) {

            // Only display the left button for pending invitations the user didn't request.
            ScheduleItemInvitee.State state = this.appointment.appointmentState.get();

            if (ScheduleItemInvitee.State.PENDING == state) {
                visibility = View.VISIBLE;
            }
        }
        return visibility;
    }

    public int getRightButtonText() {

        int buttonText;
        if (this.appointment.isSelfRequester()) {
            buttonText = R.string.universal_edit;
        } else {
            ScheduleItemInvitee.State state = this.appointment.appointmentState.get();

            // Mirrors rightButtonAction: a declined invitation offers Accept, every other non-self
            // state offers Decline.
            if (ScheduleItemInvitee.State.DECLINED.equals(state)) {
                buttonText = R.string.schedule_schedule_item_accept_button;
            } else {
                buttonText = R.string.schedule_schedule_item_decline_button;
            }
        }
        return buttonText;
    }

    public String getAppointmentRequestersName() {
        // Returns an empty string when there are no requesters; with several requesters only the
        // first one's name is shown.
        String name = "";
        List<AppointmentAttendee> requesters = this.appointment.getRequesters();
        if (requesters.size() > 0) {
            AppointmentAttendee requester = requesters.get(0);
            name = requester.getName();
        }
        return name;

    }

    public void navigateToDetailPage(Context context) {
        // The detail page is built from the globally selected event plus this appointment's oid,
        // name and type.
        Intent appointmentDetailIntent = new AppointmentDetailIntentBuilder(Event.getSelectedEvent(),
                this.appointment.getOid(), this.appointment.getName(),
                this.appointment.getAppointmentType()).build(context);
        context.startActivity(appointmentDetailIntent);
    }
}
