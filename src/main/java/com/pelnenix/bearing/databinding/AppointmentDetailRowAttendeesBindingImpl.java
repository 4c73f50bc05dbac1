/*
 * Fills one attendee row of an appointment's detail page from an AppointmentAttendeeViewModel:
 * avatar, name, title and company, appointment state, and a divider that is hidden on the last
 * row. Each setter records a dirty bit and requests a rebind. executeBindings then clears the bits
 * and rewrites every view from the current view model and isLastListItem. Observable slot 0
 * watches the attendee's appointmentState, so a change to it marks the row dirty through
 * onFieldChange. A click on the row's root calls showDetailPage.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentAttendeeViewModel;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;

public class AppointmentDetailRowAttendeesBindingImpl extends AppointmentDetailRowAttendeesBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its index in the array that mapBindings fills. Index 0 is the root, and
     * indexes 1 to 5 match the casts passed to the superclass.
     */
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.appointment_attendee_avatar, 1);
        sViewsWithIds.put(R.id.appointment_attendee_name, 2);
        sViewsWithIds.put(R.id.appointment_attendee_title, 3);
        sViewsWithIds.put(R.id.appointment_attendee_state, 4);
        sViewsWithIds.put(R.id.appointment_attendee_divider, 5);
    }
    private final View mboundView0;
    /**
     * All bits are set until the constructor's invalidateAll replaces them with 0x4.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
    private final View.OnClickListener mCallbackRow;

    public AppointmentDetailRowAttendeesBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Six slots: the root plus the five mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    private AppointmentDetailRowAttendeesBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observable slots, matching the single slot 0 used by
        // updateRegistration.
        super(bindingComponent, root, 1
                , (com.pelnenix.view.PersonAvatarPendingImageLayout) bindings[1]
                , (android.widget.TextView) bindings[2]
                , (android.widget.TextView) bindings[3]
                , (android.widget.TextView) bindings[4]
                , (View) bindings[5]
                );
        mboundView0 = (View) bindings[0];
        mboundView0.setTag(null);
        setRootTag(root);
        // One listener created here with source id 1; its clicks come back through
        // _internalCallbackOnClick.
        mCallbackRow = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The flags are only read or written while holding this lock, so setters and a binding
        // pass never see a half-updated value.
        synchronized (this) {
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
        // Only this one variable id is accepted; any other id returns false to report it as not
        // handled.
        if (52 == variableId) {
            setViewModel((AppointmentAttendeeViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(AppointmentAttendeeViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        // Only the view model change is announced as a property change; setIsLastListItem just
        // marks itself dirty and rebinds.
        notifyPropertyChanged(52);
        super.requestRebind();
    }

    @Override
    public void setIsLastListItem(boolean isLastListItem) {
        this.mIsLastListItem = isLastListItem;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only field 0 reported by slot 0 marks the row dirty and returns true. Any other change
        // is ignored.
        if (localFieldId == 0 && fieldId == 0) {
            synchronized (this) {
                mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // The bits are cleared up front and never consulted, so every pass rewrites all views
            // whichever setter asked for it.
            mDirtyFlags = 0;
        }
        AppointmentAttendeeViewModel viewModel = mViewModel;
        // Runs before the null check, so the divider follows isLastListItem even without a view
        // model.
        appointmentAttendeeDivider.setVisibility(mIsLastListItem ? View.GONE : View.VISIBLE);
        mboundView0.setOnClickListener(mCallbackRow);
        // Re-points slot 0 at the current attendee's state on every pass, or at null when there is
        // none. Switching view models therefore moves the watch to the new attendee.
        updateRegistration(0, viewModel != null && viewModel.attendee != null ? viewModel.attendee.appointmentState : null);
        // With no attendee, the avatar, texts and state keep whatever they showed before.
        if (viewModel == null || viewModel.attendee == null) {
            return;
        }
        AppointmentAttendee attendee = viewModel.attendee;
        AppointmentAttendeeViewModel.loadAvatarImage(appointmentAttendeeAvatar, attendee.getAvatarUrl(), attendee.getInitials());
        appointmentAttendeeName.setText(attendee.getName());
        appointmentAttendeeName.setVisibility(viewModel.getTextViewVisibility(attendee.getName()));
        appointmentAttendeeTitle.setText(attendee.getTitleAndCompany());
        appointmentAttendeeTitle.setVisibility(viewModel.getTextViewVisibility(attendee.getTitleAndCompany()));
        // Reads the state's current value, the same observable that slot 0 watches.
        AppointmentAttendeeViewModel.loadAppointmentState(appointmentAttendeeState, attendee.appointmentState.get());
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // Clicks are ignored while no view model is set.
        if (mViewModel != null) {
            mViewModel.showDetailPage(callbackArg_0);
        }
    }
}
