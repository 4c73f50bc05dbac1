/*
 * Binds one invitation row to its view model and keeps the row in step with the appointment's
 * observable state. Three dirty bits drive executeBindings. Bit 0x2 (new view model) refreshes
 * every text and visibility, and bit 0x1 (the watched appointmentState field changed) refreshes
 * only the accept button's text and color and the pill view. Bit 0x4 (full rebind) does both and
 * attaches the three click listeners. The state field is re-registered on each pass, so the row
 * follows whichever appointment the current view model holds, and clicks reach
 * _internalCallbackOnClick, which routes them by source id to the view model along with the root
 * view's context.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

public class InvitationsListItemBindingImpl extends InvitationsListItemBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // The pill view and location icon take slots 9 and 10 through this id map, while
        // mapBindings fills slots 0 to 8 from the other nine views.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.appointment_item_pill_view, 9);
        sViewsWithIds.put(R.id.view_appointment_location_icon, 10);
    }
    // listeners
    private final android.view.View.OnClickListener mCallback16;
    private final android.view.View.OnClickListener mCallback17;
    private final android.view.View.OnClickListener mCallback18;

    public InvitationsListItemBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Eleven slots, the highest index 10 plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private InvitationsListItemBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 1: exactly one observable, the appointment state, is watched under
        // local field id 0.
        super(bindingComponent, root, 1
            , (com.pelnenix.view.StyledMaterialButton) bindings[7]
            , (android.view.View) bindings[9]
            , (com.pelnenix.view.BoundedLinearLayout) bindings[6]
            , (com.pelnenix.view.StyledMaterialButton) bindings[8]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[5]
            , (android.widget.RelativeLayout) bindings[4]
            , (com.pelnenix.view.StyledImageView) bindings[10]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            , (android.widget.LinearLayout) bindings[0]
            );
        // Only the nine views in slots 0 to 8 have their tags reset; the pill view and location
        // icon are not touched.
        this.acceptButton.setTag(null);
        this.appointmentStatusContainer.setTag(null);
        this.declineButton.setTag(null);
        this.viewAppointmentDate.setTag(null);
        this.viewAppointmentLocation.setTag(null);
        this.viewAppointmentLocationContainer.setTag(null);
        this.viewAppointmentName.setTag(null);
        this.viewAppointmentRequester.setTag(null);
        this.viewInvitationsListItem.setTag(null);
        setRootTag(root);
        // listeners
        mCallback16 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        mCallback17 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 2);
        mCallback18 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 3);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the full-rebind bit, and every mask in executeBindings (0x7, 0x4, 0x6)
                // includes it.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        boolean variableSet = true;
        // Only id 52 is accepted; other ids return false.
        if (52 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 makes executeBindings re-read every view model property and re-register the
            // state observer.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(52);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Local id 0 is the appointmentState field registered in executeBindings, so the
                // cast matches what was registered there.
                return onChangeViewModelAppointmentAppointmentState((android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelAppointmentAppointmentState(android.databinding.ObservableField<com.pelnenix.bearing.client.model.ScheduleItemInvitee.State> ViewModelAppointmentAppointmentState, int fieldId) {
        switch (fieldId) {
            // ObservableField reports a set value with field id 0; any other field id is ignored
            // and returns false.
            case 0: {
                synchronized(this) {
                        // Only the state-dependent views need refreshing, so this sets 0x1 rather
                        // than 0x2.
                        mDirtyFlags |= 0x1L;
                }
                // Returning true reports the change as affecting this binding, which leads to a
                // rebind.
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Taking and clearing the bits under the lock means a state change or new view model
            // arriving during the pass sets fresh bits for another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        InvitationsListItemViewModel viewModel = mViewModel;
        // These defaults stand when a branch is skipped. With only bit 0x1 set, the values of the
        // 0x6 branch keep their zero or null defaults but are never applied, because their setters
        // are gated by 0x6 as well.
        int acceptButtonTextColor = 0;
        int viewModelLeftButtonVisibility = 0;
        java.lang.String viewModelReadableAppointmentDateTime = null;
        java.lang.String viewModelAppointmentLocation = null;
        java.lang.String acceptButtonText = null;
        int viewAppointmentLocationContainerVisibility = 0;
        java.lang.String viewModelAppointmentName = null;
        int appointmentItemPillViewVisibility = 0;
        java.lang.String viewAppointmentRequesterText = null;
        int viewModelRightButtonText = 0;
        int viewAppointmentRequesterVisibility = 0;

        if ((dirtyFlags & 0x7L) != 0) {

            // Only a new view model or a full rebind re-reads these; a bare state change leaves
            // the views' current values in place.
            if ((dirtyFlags & 0x6L) != 0) {
                java.lang.String viewModelAppointmentRequestersName = null;
                // With no view model, rightButtonText and leftButtonVisibility stay 0
                // (View.VISIBLE for the latter) and the date stays null.
                if (viewModel != null) {
                    // read viewModel.rightButtonText
                    viewModelRightButtonText = viewModel.getRightButtonText();
                    // read viewModel.readableAppointmentDateTime
                    viewModelReadableAppointmentDateTime = viewModel.getReadableAppointmentDateTime();
                    // read viewModel.leftButtonVisibility
                    viewModelLeftButtonVisibility = viewModel.getLeftButtonVisibility();
                    // read viewModel.appointmentRequestersName
                    viewModelAppointmentRequestersName = viewModel.getAppointmentRequestersName();
                }
                // read @string/appointment_requested_by_label
                viewAppointmentRequesterText = viewAppointmentRequester.getResources().getString(R.string.appointment_requested_by_label, viewModelAppointmentRequestersName);
            }

            // read viewModel.appointment
            Appointment viewModelAppointment = null;
            // The appointment is read for every dirty bit, not just 0x6, because the observed
            // state field hangs off it even when only the state changed.
            if (viewModel != null) {
                viewModelAppointment = viewModel.appointment;
            }

            if ((dirtyFlags & 0x6L) != 0) {
                boolean appointmentSelfRequester = false;
                // Without an appointment the row counts as not self-requested, so the requester
                // line shows, and the location is null, so the location container is hidden.
                if (viewModelAppointment != null) {
                    // read viewModel.appointment.isSelfRequester()
                    appointmentSelfRequester = viewModelAppointment.isSelfRequester();
                    // read viewModel.appointment.location
                    viewModelAppointmentLocation = viewModelAppointment.getLocation();
                    // read viewModel.appointment.name
                    viewModelAppointmentName = viewModelAppointment.getName();
                }
            // These bits go only into the local copy of the flags and record which branch was
            // taken; mDirtyFlags is unaffected.
            if((dirtyFlags & 0x6L) != 0) {
                if(appointmentSelfRequester) {
                        dirtyFlags |= 0x40L;
                }
                else {
                        dirtyFlags |= 0x20L;
                }
            }
                // read viewModel.appointment.isSelfRequester() ? View.GONE : View.VISIBLE
                viewAppointmentRequesterVisibility = ((appointmentSelfRequester) ? (View.GONE) : (View.VISIBLE));
                // read TextUtils.isEmpty(viewModel.appointment.location)
                boolean viewModelAppointmentLocationIsEmpty = TextUtils.isEmpty(viewModelAppointmentLocation);
            if((dirtyFlags & 0x6L) != 0) {
                if(viewModelAppointmentLocationIsEmpty) {
                        dirtyFlags |= 0x400L;
                }
                else {
                        dirtyFlags |= 0x200L;
                }
            }
                // read TextUtils.isEmpty(viewModel.appointment.location) ? View.GONE : View.VISIBLE
                viewAppointmentLocationContainerVisibility = ((viewModelAppointmentLocationIsEmpty) ? (View.GONE) : (View.VISIBLE));
            }

            // read viewModel.appointment.appointmentState
            ObservableField<ScheduleItemInvitee.State> viewModelAppointmentAppointmentState = null;
            if (viewModelAppointment != null) {
                viewModelAppointmentAppointmentState = viewModelAppointment.appointmentState;
            }
            // Re-points the local field 0 observer at the current state field, so a replaced
            // appointment's old field no longer triggers rebinds of this row.
            updateRegistration(0, viewModelAppointmentAppointmentState);

            // read viewModel.appointment.appointmentState.get()
            ScheduleItemInvitee.State viewModelAppointmentAppointmentStateGet = null;
            // A null field leaves the state null, which is neither PENDING nor ACCEPTED.
            if (viewModelAppointmentAppointmentState != null) {
                viewModelAppointmentAppointmentStateGet = viewModelAppointmentAppointmentState.get();
            }

                // read viewModel.appointment.appointmentState.get() == State.PENDING
                boolean appointmentStatePending = (viewModelAppointmentAppointmentStateGet) == (ScheduleItemInvitee.State.PENDING);
                // read viewModel.appointment.appointmentState.get() == State.ACCEPTED
                boolean appointmentStateAccepted = (viewModelAppointmentAppointmentStateGet) == (ScheduleItemInvitee.State.ACCEPTED);
            // Example: ACCEPTED gives pending false and accepted true, so the accept button shows
            // universal_accepted in cc_dark_grey and the pill is visible. PENDING gives the
            // list_section_header_text color, a hidden pill and the
            // schedule_schedule_item_accept_button text. A null state is treated like any other
            // non-pending, non-accepted state.
            if((dirtyFlags & 0x7L) != 0) {
                if(appointmentStatePending) {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x100L;
                }
                else {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x80L;
                }
            }
            if((dirtyFlags & 0x7L) != 0) {
                if(appointmentStateAccepted) {
                        dirtyFlags |= 0x1000L;
                }
                else {
                        dirtyFlags |= 0x800L;
                }
            }
                // read viewModel.appointment.appointmentState.get() == State.PENDING ? @color/list_section_header_text : @color/cc_dark_grey
                acceptButtonTextColor = getColorFromResource(this.acceptButton, (appointmentStatePending) ? (R.color.list_section_header_text) : (R.color.cc_dark_grey));
                // read viewModel.appointment.appointmentState.get() == State.PENDING ? View.GONE : View.VISIBLE
                appointmentItemPillViewVisibility = ((appointmentStatePending) ? (View.GONE) : (View.VISIBLE));
                // read viewModel.appointment.appointmentState.get() == State.ACCEPTED ? @string/universal_accepted : @string/schedule_schedule_item_accept_button
                acceptButtonText = ((appointmentStateAccepted) ? (this.acceptButton.getResources().getString(R.string.universal_accepted)) : (this.acceptButton.getResources().getString(R.string.schedule_schedule_item_accept_button)));
        }
        // Runs for any bit, so a state-only change still updates the accept button's color and
        // text and the pill.
        if ((dirtyFlags & 0x7L) != 0) {

            this.acceptButton.setTextColor(acceptButtonTextColor);
            TextViewBindingAdapter.setText(this.acceptButton, acceptButtonText);
            this.appointmentItemPillView.setVisibility(appointmentItemPillViewVisibility);
        }
        // Listeners are attached only on a full rebind; they read mViewModel when clicked, so a
        // new view model needs no re-attach.
        if ((dirtyFlags & 0x4L) != 0) {

            this.acceptButton.setOnClickListener(mCallback17);
            this.declineButton.setOnClickListener(mCallback18);
            this.viewInvitationsListItem.setOnClickListener(mCallback16);
        }
        // The accept button's visibility comes from the view model here, while its text and color
        // come from the state above; the decline button's text is given as the int from
        // getRightButtonText.
        if ((dirtyFlags & 0x6L) != 0) {

            this.acceptButton.setVisibility(viewModelLeftButtonVisibility);
            this.declineButton.setText(viewModelRightButtonText);
            TextViewBindingAdapter.setText(this.viewAppointmentDate, viewModelReadableAppointmentDateTime);
            TextViewBindingAdapter.setText(this.viewAppointmentLocation, viewModelAppointmentLocation);
            this.viewAppointmentLocationContainer.setVisibility(viewAppointmentLocationContainerVisibility);
            TextViewBindingAdapter.setText(this.viewAppointmentName, viewModelAppointmentName);
            TextViewBindingAdapter.setText(this.viewAppointmentRequester, viewAppointmentRequesterText);
            this.viewAppointmentRequester.setVisibility(viewAppointmentRequesterVisibility);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel
        com.pelnenix.bearing.client.eventguide.invitations.viewmodel.InvitationsListItemViewModel viewModel = mViewModel;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;



        // mViewModel was copied once above, so the null check and the call use the same object; in
        // every case, a click with no view model does nothing.
        switch(sourceId) {
            case 1: {

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    // Source 1, the row itself.
                    viewModel.navigateToDetailPage(getRoot().getContext());
                }
                break;
            }
            case 2: {

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    // Source 2, the accept button.
                    viewModel.acceptAppointment(getRoot().getContext());
                }
                break;
            }
            case 3: {

                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {




                    // Source 3, the decline button, which calls rightButtonAction rather than a
                    // method named for declining.
                    viewModel.rightButtonAction(getRoot().getContext());
                }
                break;
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.appointment.appointmentState
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
}
