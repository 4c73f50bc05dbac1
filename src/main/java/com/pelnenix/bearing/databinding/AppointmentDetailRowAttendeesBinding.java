/*
 * Abstract data binding for an appointment attendee row. It exposes the avatar, name, title, state
 * and divider views as public fields and declares setters for the view model and the last-item
 * flag; the implementation turns these into view updates. The static inflate methods create
 * instances from the appointment_detail_row_attendees layout through DataBindingUtil. The
 * three-argument form passes the default binding component.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel;
import com.pelnenix.view.PersonAvatarPendingImageLayout;

public abstract class AppointmentDetailRowAttendeesBinding extends android.databinding.ViewDataBinding {
    /**
     * The attendee view model bound to the row; the implementation reads its attendee to fill the
     * texts, avatar and state.
     */
    protected AppointmentAttendeeViewModel mViewModel;
    /**
     * When true, the implementation hides the divider, so the last row of a list has no separator
     * below it.
     */
    protected boolean mIsLastListItem;
    public final PersonAvatarPendingImageLayout appointmentAttendeeAvatar;
    public final TextView appointmentAttendeeName;
    public final TextView appointmentAttendeeTitle;
    public final TextView appointmentAttendeeState;
    public final View appointmentAttendeeDivider;

    protected AppointmentDetailRowAttendeesBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
            , PersonAvatarPendingImageLayout appointmentAttendeeAvatar
            , TextView appointmentAttendeeName
            , TextView appointmentAttendeeTitle
            , TextView appointmentAttendeeState
            , View appointmentAttendeeDivider
            ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appointmentAttendeeAvatar = appointmentAttendeeAvatar;
        this.appointmentAttendeeName = appointmentAttendeeName;
        this.appointmentAttendeeTitle = appointmentAttendeeTitle;
        this.appointmentAttendeeState = appointmentAttendeeState;
        this.appointmentAttendeeDivider = appointmentAttendeeDivider;
    }

    public abstract void setViewModel(AppointmentAttendeeViewModel viewModel);

    public abstract void setIsLastListItem(boolean isLastListItem);

    public static AppointmentDetailRowAttendeesBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static AppointmentDetailRowAttendeesBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return DataBindingUtil.<AppointmentDetailRowAttendeesBinding>inflate(inflater, com.pelnenix.bearing.R.layout.appointment_detail_row_attendees, root, attachToRoot, bindingComponent);
    }
}
