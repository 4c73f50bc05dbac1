/*
 * Fills the appointment detail section from AppointmentDetailMainSectionViewModel and sends accept
 * and decline clicks back to it. setViewModel stores the model and requests a rebind.
 * executeBindings then registers the appointment's appointmentState as observable slot 0, so later
 * state changes come back through onFieldChange and trigger another bind. Every bind rewrites all
 * views from the model, whichever dirty bit was set.
 */
package com.pelnenix.bearing.databinding;

import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

public class ViewAppointmentDetailMainSectionBindingImpl extends ViewAppointmentDetailMainSectionBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Gives each view with an id a slot in the bindings array, 1 to 8 in the order the constructor
     * passes the views to the superclass; slot 0 is the root.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.appointment_detail_name, 1);
        sViewsWithIds.put(R.id.appointment_detail_date, 2);
        sViewsWithIds.put(R.id.appointment_detail_location, 3);
        sViewsWithIds.put(R.id.appointment_detail_description, 4);
        sViewsWithIds.put(R.id.appointment_detail_requester, 5);
        sViewsWithIds.put(R.id.appointment_detail_state, 6);
        sViewsWithIds.put(R.id.appointment_detail_accept, 7);
        sViewsWithIds.put(R.id.appointment_detail_decline, 8);
    }
    // flag 0 (0x1L): viewModel.appointment.appointmentState, flag 1 (0x2L): viewModel, flag 2 (0x4L): first bind
    private long mDirtyFlags = 0xffffffffffffffffL;
    /**
     * Listeners with source ids 1 and 2; _internalCallbackOnClick tells accept from decline by
     * that id.
     */
    private final View.OnClickListener mCallbackAccept;
    private final View.OnClickListener mCallbackDecline;

    public ViewAppointmentDetailMainSectionBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }

    private ViewAppointmentDetailMainSectionBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
                , (android.widget.TextView) bindings[1]
                , (android.widget.TextView) bindings[2]
                , (android.widget.TextView) bindings[3]
                , (android.widget.TextView) bindings[4]
                , (android.widget.TextView) bindings[5]
                , (android.widget.TextView) bindings[6]
                , (android.widget.Button) bindings[7]
                , (android.widget.Button) bindings[8]
                );
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        mCallbackAccept = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        mCallbackDecline = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets only the first-bind bit. Because executeBindings ignores the bits, any nonzero
            // value forces a full bind.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (52 == variableId) {
            setViewModel((AppointmentDetailMainSectionViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(AppointmentDetailMainSectionViewModel viewModel) {
        // The model itself is not registered. Only its appointment state is, and that happens
        // during the next bind.
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(52);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 holds appointmentState, so any change there sets bit 0x1 and returns true, which
        // requests a rebind. Other slots are ignored.
        if (localFieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
        AppointmentDetailMainSectionViewModel viewModel = mViewModel;
        Appointment appointment = viewModel != null ? viewModel.appointment : null;
        // Registering again on each bind moves the observation to the current appointment's state,
        // or drops it when there is no appointment. This stops a replaced model's state from
        // triggering binds.
        updateRegistration(0, appointment != null ? appointment.appointmentState : null);
        // Without an appointment nothing is written, so the views keep their previous contents.
        if (appointment == null) {
            return;
        }
        appointmentDetailName.setText(appointment.getName());
        appointmentDetailDate.setText(viewModel.getReadableAppointmentDateTime());
        appointmentDetailLocation.setText(appointment.getLocation());
        // An empty or null location hides the row instead of leaving a blank line. Description and
        // requester follow the same rule.
        appointmentDetailLocation.setVisibility(TextUtils.isEmpty(appointment.getLocation()) ? View.GONE : View.VISIBLE);
        appointmentDetailDescription.setText(appointment.getDescription());
        appointmentDetailDescription.setVisibility(TextUtils.isEmpty(appointment.getDescription()) ? View.GONE : View.VISIBLE);
        String requester = null;
        // Each pass overwrites requester, so the last requester's name is shown. With no
        // requesters it stays null and the row is hidden.
        for (AppointmentAttendee attendee : appointment.getRequesters()) {
            requester = attendee.getName();
        }
        appointmentDetailRequester.setText(requester);
        appointmentDetailRequester.setVisibility(TextUtils.isEmpty(requester) ? View.GONE : View.VISIBLE);
        ScheduleItemInvitee.State state = appointment.appointmentState.get();
        AppointmentAttendeeViewModel.loadAppointmentState(appointmentDetailState, state);
        int answerVisibility = viewModel.getAnswerButtonsVisibility();
        // Each answer button shows only while the model reports VISIBLE and the state is not
        // already that answer. For example, with VISIBLE and state DECLINED, accept is VISIBLE and
        // decline is GONE. Any other visibility from the model hides both buttons.
        appointmentDetailAccept.setVisibility(answerVisibility == View.VISIBLE && state != ScheduleItemInvitee.State.ACCEPTED ? View.VISIBLE : View.GONE);
        appointmentDetailDecline.setVisibility(answerVisibility == View.VISIBLE && state != ScheduleItemInvitee.State.DECLINED ? View.VISIBLE : View.GONE);
        // Set on every bind; the fields are final, so the same listener objects are attached
        // again.
        appointmentDetailAccept.setOnClickListener(mCallbackAccept);
        appointmentDetailDecline.setOnClickListener(mCallbackDecline);
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        AppointmentDetailMainSectionViewModel viewModel = mViewModel;
        if (viewModel == null) {
            return;
        }
        // Id 1 comes from mCallbackAccept; the only other listener, mCallbackDecline, uses 2 and
        // declines.
        if (sourceId == 1) {
            viewModel.acceptAppointment(callbackArg_0.getContext());
        } else {
            viewModel.declineAppointment(callbackArg_0.getContext());
        }
    }
}
