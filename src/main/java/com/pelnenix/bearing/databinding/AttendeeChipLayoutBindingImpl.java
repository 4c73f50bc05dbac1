/*
 * Binds an attendee to a chip in the attendee picker, showing the name and an optional remove
 * icon. Each setter ORs its bit into mDirtyFlags (attendee 0x1, removable 0x2, view model 0x4) and
 * requests a rebind, while invalidateAll sets 0x8. executeBindings snapshots and clears the flags
 * under the lock, then updates only the views whose inputs changed. Tapping the remove icon calls
 * _internalCallbackOnClick, which hands the root view and the current attendee to the view model.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.model.Attendee;

public class AttendeeChipLayoutBindingImpl extends AttendeeChipLayoutBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Slot map for mapBindings: the root is at 0, the name at 1 and the remove icon at 2, matching
     * a bindings array of size 3.
     */
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.attendee_chip_name, 1);
        sViewsWithIds.put(R.id.attendee_chip_remove, 2);
    }
    // views
    private final android.widget.LinearLayout mboundView0;
    // all bits set until the first bind
    private long mDirtyFlags = 0xffffffffffffffffL;
    // click listener of the remove button
    private final View.OnClickListener mCallback1;

    public AttendeeChipLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private AttendeeChipLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[2]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Every mask in executeBindings includes 0x8, so a pass after invalidateAll sets
                // the text, the icon visibility and the click listener.
                mDirtyFlags = 0x8L;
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
        // Accepts variable ids 3, 20 and 52 for the attendee, the removable flag and the view
        // model. Any other id returns false.
        boolean variableSet = true;
            if (3 == variableId) {
                setAttendee((Attendee) variable);
            }
            else if (20 == variableId) {
                setIsRemovable((Boolean) variable);
            }
            else if (52 == variableId) {
                setViewModel((AttendeePickerViewModel) variable);
            }
            else {
                variableSet = false;
            }
            return variableSet;
    }

    public void setAttendee(Attendee Attendee) {
        this.mAttendee = Attendee;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }
    public void setIsRemovable(boolean IsRemovable) {
        this.mIsRemovable = IsRemovable;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(20);
        super.requestRebind();
    }
    public void setViewModel(AttendeePickerViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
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
            // The flags are read and cleared in one synchronized block. A setter that runs during
            // binding therefore sets a fresh bit and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String attendeeFullNameWithSuffix = null;
        int isRemovableViewVISIBLEViewGONE = 0;
        com.pelnenix.bearing.client.model.Attendee attendee = mAttendee;
        boolean isRemovable = mIsRemovable;

        // Mask 0x9 means attendee or invalidate-all. For example, after setAttendee alone the
        // flags are 0x1: 0x1 & 0x9 is nonzero, so the name is recomputed, while 0x1 & 0xa is 0, so
        // the remove icon is left alone. A null attendee sets the text to null.
        if ((dirtyFlags & 0x9L) != 0) {
                if (attendee != null) {
                    // read attendee.fullNameWithSuffix()
                    attendeeFullNameWithSuffix = attendee.fullNameWithSuffix();
                }
        }
        if ((dirtyFlags & 0xaL) != 0) {
                // read isRemovable ? View.VISIBLE : View.GONE
                isRemovableViewVISIBLEViewGONE = isRemovable ? android.view.View.VISIBLE : android.view.View.GONE;
        }
        if ((dirtyFlags & 0x9L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.attendeeChipName, attendeeFullNameWithSuffix);
        }
        if ((dirtyFlags & 0xaL) != 0) {
            this.attendeeChipRemove.setVisibility(isRemovableViewVISIBLEViewGONE);
        }
        // The listener is attached only on a full rebind because mCallback1 never changes. No mask
        // tests the view model bit 0x4 alone, so a new view model updates no view; the click reads
        // mAttendee and mViewModel only at the moment it happens.
        if ((dirtyFlags & 0x8L) != 0) {
            this.attendeeChipRemove.setOnClickListener(mCallback1);
        }
    }

    // position = 1
    @Override
    public final void _internalCallbackOnClick(int mSourceId , android.view.View callbackArg_0) {
        // viewModel.removeAttendee(the chip, attendee)
        com.pelnenix.bearing.client.model.Attendee attendee = mAttendee;
        com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel viewModel = mViewModel;
        // Without a view model the click is ignored; the attendee is passed even when it is null.
        if ((viewModel) != (null)) {
            viewModel.removeAttendee(getRoot(), attendee);
        }
    }

    // dirty flag values
    /* flag mapping
        flag 0 (0x1L): attendee
        flag 1 (0x2L): isRemovable
        flag 2 (0x4L): viewModel
        flag 3 (0x8L): null
    flag mapping end*/
}
