/*
 * Binds one attendee row through two variables, a picker view model as click handler and a
 * list-item view model. They are set through setVariable or the typed setters, each of which sets
 * a dirty bit and requests a rebind. executeBindings snapshots and clears the bits, reads the
 * attendee and its name, job title, organization and avatar URL, then sets each text view's text
 * and visibility and loads the avatar. A click on the row root goes through a numbered callback to
 * _internalCallbackOnClick, which passes the row's attendee to the handler's addAttendee.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel;

public class AttendeesListItemBindingImpl extends AttendeesListItemBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    // views
    private final android.widget.RelativeLayout mboundView0;
    // all bits set until the first bind
    private long mDirtyFlags = 0xffffffffffffffffL;
    // click listener of the item root
    private final View.OnClickListener mCallback30;

    public AttendeesListItemBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Five slots: index 0 is the root RelativeLayout, 1 the avatar, 2 the name, 3 the title
        // and 4 the organization view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private AttendeesListItemBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.pelnenix.view.RoundedLoadableImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (com.pelnenix.view.StyledTextView) bindings[4]
            , (android.widget.TextView) bindings[3]
            );
        this.ccMyContactContactAvatar.setTag(null);
        this.ccMyContactContactName.setTag(null);
        this.ccMyContactOrganization.setTag(null);
        this.ccMyContactTitle.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback30 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Runs after the callback exists, so the first pass can attach it to the root view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only bit 0x4. Because executeBindings tests masks 0x6 and 0x4, the first
                // pass still updates every view and attaches the listener even if no variable was
                // set.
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
            // Id 8 is clickHandler and 52 is viewModel, matching the ids sent to
            // notifyPropertyChanged. Any other id returns false to tell the caller the layout has
            // no such variable.
            if (8 == variableId) {
                setClickHandler((AttendeePickerViewModel) variable);
            }
            else if (52 == variableId) {
                // A value of the wrong type fails this cast with a ClassCastException.
                setViewModel((AttendeeListItemViewModel) variable);
            }
            else {
                variableSet = false;
            }
            return variableSet;
    }

    public void setClickHandler(AttendeePickerViewModel ClickHandler) {
        this.mClickHandler = ClickHandler;
        synchronized(this) {
            // Bit 0x1 is never tested on its own in executeBindings, so a new handler changes no
            // view; it is read only when a click arrives.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(8);
        // Schedules the pass rather than running it now; it applies on the next frame or on
        // executePendingBindings.
        super.requestRebind();
    }
    public void setViewModel(AttendeeListItemViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x2 falls inside mask 0x6, so a new view model refreshes all texts, visibilities
            // and the avatar on the next pass.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(52);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // A setter running during the pass sets its bit again after this reset and triggers
            // another rebind, so its change is not lost.
            mDirtyFlags = 0;
        }
        java.lang.String viewModelGetAttendeeName = null;
        java.lang.String attendeeOrganizationName = null;
        com.pelnenix.bearing.client.model.Attendee attendee = null;
        java.lang.String attendeeAvatarUrl = null;
        java.lang.String attendeeJobTitle = null;
        int viewModelGetTextViewVisibilityAttendeeJobTitleViewVISIBLEViewGONE = 0;
        int viewModelGetTextViewVisibilityAttendeeOrganizationNameViewVISIBLEViewGONE = 0;
        int viewModelGetTextViewVisibilityViewModelGetAttendeeNameViewVISIBLEViewGONE = 0;
        // Fields are copied to locals once, so the whole pass works from one consistent snapshot.
        com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel clickHandler = mClickHandler;
        com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel viewModel = mViewModel;

        // Mask 0x6 covers a new view model (0x2) and the initial or full invalidation (0x4).
        if ((dirtyFlags & 0x6L) != 0) {

                // With a null view model every value stays null or 0. The texts are then cleared,
                // the avatar load gets a null URL, and visibility 0 (View.VISIBLE) is applied to
                // all three text views.
                if (viewModel != null) {
                    // read viewModel.attendee
                    attendee = viewModel.attendee;
                    // read viewModel.getAttendeeName()
                    viewModelGetAttendeeName = viewModel.getAttendeeName();
                }


                // The attendee may itself be null. Title, avatar URL and organization then stay
                // null, while the name from getAttendeeName is still shown.
                if (attendee != null) {
                    // read attendee.jobTitle
                    attendeeJobTitle = attendee.getJobTitle();
                    // read attendee.avatarUrl
                    attendeeAvatarUrl = attendee.getAvatarUrl();
                    // read attendee.organizationName
                    attendeeOrganizationName = attendee.getOrganizationName();
                }


                // Each text view's visibility comes from getTextViewVisibility on that same value,
                // so the view model decides per value.
                if (viewModel != null) {
                    // read viewModel.getTextViewVisibility(viewModelGetAttendeeName)
                    viewModelGetTextViewVisibilityViewModelGetAttendeeNameViewVISIBLEViewGONE = viewModel.getTextViewVisibility(viewModelGetAttendeeName);
                }
                if (viewModel != null) {
                    // read viewModel.getTextViewVisibility(attendeeJobTitle)
                    viewModelGetTextViewVisibilityAttendeeJobTitleViewVISIBLEViewGONE = viewModel.getTextViewVisibility(attendeeJobTitle);
                    // read viewModel.getTextViewVisibility(attendeeOrganizationName)
                    viewModelGetTextViewVisibilityAttendeeOrganizationNameViewVISIBLEViewGONE = viewModel.getTextViewVisibility(attendeeOrganizationName);
                }
        }
        // Uses the same mask as the read step, so views are written only when their values were
        // just computed.
        if ((dirtyFlags & 0x6L) != 0) {

            // Calls a static method on the view model class, passing the avatar view and URL,
            // possibly null.
            AttendeeListItemViewModel.loadAvatarImage(this.ccMyContactContactAvatar, attendeeAvatarUrl);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.ccMyContactContactName, viewModelGetAttendeeName);
            this.ccMyContactContactName.setVisibility(viewModelGetTextViewVisibilityViewModelGetAttendeeNameViewVISIBLEViewGONE);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.ccMyContactOrganization, attendeeOrganizationName);
            this.ccMyContactOrganization.setVisibility(viewModelGetTextViewVisibilityAttendeeOrganizationNameViewVISIBLEViewGONE);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.ccMyContactTitle, attendeeJobTitle);
            this.ccMyContactTitle.setVisibility(viewModelGetTextViewVisibilityAttendeeJobTitleViewVISIBLEViewGONE);
        }
        // The listener is attached only on a full invalidation (bit 0x4), which the constructor
        // triggers. It does not depend on either variable.
        if ((dirtyFlags & 0x4L) != 0) {

            this.mboundView0.setOnClickListener(mCallback30);
        }
    }

    // position = 1
    @Override
    public final void _internalCallbackOnClick(int mSourceId , android.view.View callbackArg_0) {
    
        // localize variables for thread safety
        // viewModel
        com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel viewModel = mViewModel;
        // clickHandler != null
        boolean clickHandlerJavaLangObjectNull = false;
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // clickHandler
        com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel clickHandler = mClickHandler;

        // Both variables are read at click time, not bind time, so a handler set after the last
        // pass is still used.
        clickHandlerJavaLangObjectNull = (clickHandler) != (null);
        viewModelJavaLangObjectNull = (viewModel) != (null);
        // Both checks must pass; a click before both variables are set does nothing.
        if (clickHandlerJavaLangObjectNull) {
            if (viewModelJavaLangObjectNull) {

                clickHandler.addAttendee(viewModel.attendee);
            }
        }
    }

    // dirty flag values
    /* flag mapping
        flag 0 (0x1L): clickHandler
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
    flag mapping end*/
}
