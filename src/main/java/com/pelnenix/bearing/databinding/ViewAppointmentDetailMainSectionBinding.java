/*
 * Gives typed access to the appointment detail section: its text views, the accept and decline
 * buttons, and the view model that feeds them. Callers get an instance through inflate, with
 * either the default binding component or one they pass in, and then hand the model to
 * setViewModel. mViewModel is protected and this class never writes it; the subclass stores the
 * model there.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel;

/**
 * Abstract so that the layout's subclass supplies setViewModel and the binding logic, while this
 * class only keeps the views.
 */
public abstract class ViewAppointmentDetailMainSectionBinding extends android.databinding.ViewDataBinding {
    protected AppointmentDetailMainSectionViewModel mViewModel;
    public final TextView appointmentDetailName;
    public final TextView appointmentDetailDate;
    public final TextView appointmentDetailLocation;
    public final TextView appointmentDetailDescription;
    public final TextView appointmentDetailRequester;
    public final TextView appointmentDetailState;
    public final Button appointmentDetailAccept;
    public final Button appointmentDetailDecline;

    /**
     * Receives the views already found in the inflated layout and keeps them in final fields.
     * localFieldCount is the number of observable slots the base class reserves, and the subclass
     * passes 1.
     */
    protected ViewAppointmentDetailMainSectionBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
            , TextView appointmentDetailName
            , TextView appointmentDetailDate
            , TextView appointmentDetailLocation
            , TextView appointmentDetailDescription
            , TextView appointmentDetailRequester
            , TextView appointmentDetailState
            , Button appointmentDetailAccept
            , Button appointmentDetailDecline
            ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appointmentDetailName = appointmentDetailName;
        this.appointmentDetailDate = appointmentDetailDate;
        this.appointmentDetailLocation = appointmentDetailLocation;
        this.appointmentDetailDescription = appointmentDetailDescription;
        this.appointmentDetailRequester = appointmentDetailRequester;
        this.appointmentDetailState = appointmentDetailState;
        this.appointmentDetailAccept = appointmentDetailAccept;
        this.appointmentDetailDecline = appointmentDetailDecline;
    }

    public abstract void setViewModel(AppointmentDetailMainSectionViewModel viewModel);

    /**
     * Uses the component returned by DataBindingUtil.getDefaultComponent, which is the one set
     * with setDefaultComponent, or null if none was set.
     */
    public static ViewAppointmentDetailMainSectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static ViewAppointmentDetailMainSectionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // Passing a component lets binding adapters that need instance state come from it rather
        // than from the default.
        return DataBindingUtil.<ViewAppointmentDetailMainSectionBinding>inflate(inflater, com.pelnenix.bearing.R.layout.view_appointment_detail_main_section, root, attachToRoot, bindingComponent);
    }
}
