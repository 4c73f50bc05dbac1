/*
 * Declares the view handles and entry points for an invitation list row. The eleven views of the
 * row are held in public final fields that callers can reach directly, and the row's view model is
 * kept in mViewModel. setViewModel is left to the implementing class. The static inflate methods
 * build a row; both end in DataBindingUtil.inflate with the invitations_list_item layout, and the
 * shorter one supplies the default binding component.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel;

public abstract class InvitationsListItemBinding extends ViewDataBinding {

    // variables
    protected InvitationsListItemViewModel mViewModel;

    // viewDataBinding
    public final com.pelnenix.view.StyledMaterialButton acceptButton;
    /**
     * Its visibility is set from the appointment state by the implementing class.
     */
    public final android.view.View appointmentItemPillView;
    public final com.pelnenix.view.BoundedLinearLayout appointmentStatusContainer;
    public final com.pelnenix.view.StyledMaterialButton declineButton;
    public final android.widget.TextView viewAppointmentDate;
    public final android.widget.TextView viewAppointmentLocation;
    /**
     * In the implementing class, the visibility of this container, not of the location text view,
     * is what hides an empty location.
     */
    public final android.widget.RelativeLayout viewAppointmentLocationContainer;
    public final com.pelnenix.view.StyledImageView viewAppointmentLocationIcon;
    public final android.widget.TextView viewAppointmentName;
    /**
     * Hidden by the implementing class when the appointment reports the user as its own requester.
     */
    public final android.widget.TextView viewAppointmentRequester;
    /**
     * The row root; in the implementing class, a click on it calls the view model's
     * navigateToDetailPage.
     */
    public final android.widget.LinearLayout viewInvitationsListItem;

    // getters and abstract setters
    public abstract void setViewModel(InvitationsListItemViewModel mViewModel);
    /**
     * Bind item layout to view binding.
     *
     * @param bindingComponent {@link DataBindingComponent}.
     * @param rootView {@link View}. Item layout root view.
     * @param localFieldCount int.
     * @param acceptButton {@link com.pelnenix.view.StyledMaterialButton}.
     * @param appointmentItemPillView {@link View}.
     * @param appointmentStatusContainer {@link com.pelnenix.view.BoundedLinearLayout}.
     * @param declineButton {@link com.pelnenix.view.StyledMaterialButton}.
     * @param viewAppointmentDate {@link TextView}.
     * @param viewAppointmentLocation {@link TextView}.
     * @param viewAppointmentLocationContainer {@link RelativeLayout}.
     * @param viewAppointmentLocationIcon {@link com.pelnenix.view.StyledImageView}.
     * @param viewAppointmentName {@link TextView}.
     * @param viewAppointmentRequester {@link TextView}.
     * @param viewInvitationsListItem {@link LinearLayout}.
     */
    protected InvitationsListItemBinding(DataBindingComponent bindingComponent, View rootView, int localFieldCount
        , com.pelnenix.view.StyledMaterialButton acceptButton
        , android.view.View appointmentItemPillView
        , com.pelnenix.view.BoundedLinearLayout appointmentStatusContainer
        , com.pelnenix.view.StyledMaterialButton declineButton
        , android.widget.TextView viewAppointmentDate
        , android.widget.TextView viewAppointmentLocation
        , android.widget.RelativeLayout viewAppointmentLocationContainer
        , com.pelnenix.view.StyledImageView viewAppointmentLocationIcon
        , android.widget.TextView viewAppointmentName
        , android.widget.TextView viewAppointmentRequester
        , android.widget.LinearLayout viewInvitationsListItem) {
        // localFieldCount tells the base class how many observable fields the subclass may watch;
        // the implementing class passes 1.
        super(bindingComponent, rootView, localFieldCount);

        // view bindings
        this.acceptButton = acceptButton;
        this.appointmentItemPillView = appointmentItemPillView;
        this.appointmentStatusContainer = appointmentStatusContainer;
        this.declineButton = declineButton;
        this.viewAppointmentDate = viewAppointmentDate;
        this.viewAppointmentLocation = viewAppointmentLocation;
        this.viewAppointmentLocationContainer = viewAppointmentLocationContainer;
        this.viewAppointmentLocationIcon = viewAppointmentLocationIcon;
        this.viewAppointmentName = viewAppointmentName;
        this.viewAppointmentRequester = viewAppointmentRequester;
        this.viewInvitationsListItem = viewInvitationsListItem;
    }
    /**
     * Uses DataBindingUtil's default component, so any component set there applies to rows built
     * this way.
     */
    public static InvitationsListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return inflate(inflater, parent, attachToParent, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    /**
     * With attachToParent true the row is added to parent immediately; with false, parent only
     * supplies layout parameters, as LayoutInflater does.
     */
    public static InvitationsListItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent, DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<InvitationsListItemBinding>inflate(inflater, com.pelnenix.bearing.R.layout.invitations_list_item, parent, attachToParent, bindingComponent);
    }
}
