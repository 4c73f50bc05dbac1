/*
 * Binds the attendee picker layout, which declares no variables and no bound expressions. The
 * constructor resolves views from the root into an array indexed by the id table and hands five of
 * them to the base class. It keeps the two container views itself, then requests a first pass.
 * executeBindings only clears the dirty flags.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.R;

public class AttendeePickerLayoutBindingImpl extends AttendeePickerLayoutBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the array that mapBindings fills. Slots 0 and 1 have no
        // entry here and hold the two container views.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.search_icon, 2);
        sViewsWithIds.put(R.id.attendees_field, 3);
        sViewsWithIds.put(R.id.search_field, 4);
        sViewsWithIds.put(R.id.recycler_list, 5);
        sViewsWithIds.put(R.id.progress_indicator, 6);
    }
    // views
    private final android.widget.LinearLayout mboundView0;
    private final android.widget.RelativeLayout mboundView1;
    // all bits set until the first bind
    private long mDirtyFlags = 0xffffffffffffffffL;

    public AttendeePickerLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Seven slots match indices 0 through 6 read by the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private AttendeePickerLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero observed fields means nothing in this layout is watched for changes, which is why
        // onFieldChange has no cases.
        super(bindingComponent, root, 0
            , (com.pelnenix.bearing.client.view.FlowLayout) bindings[3]
            , (android.widget.ProgressBar) bindings[6]
            , (com.pelnenix.view.EmptyRecyclerView) bindings[5]
            , (android.widget.EditText) bindings[4]
            , (com.pelnenix.view.StyledImageView) bindings[2]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Ends construction with a rebind request, so hasPendingBindings reports true until the
        // first pass runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the all-ones start value with the single bit 0x1, the only flag this
                // binding has.
                mDirtyFlags = 0x1L;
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
        // Accepts any id and stores nothing, as the layout declares no variables.
        boolean variableSet = true;
        return variableSet;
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
            // Flags are read and reset under the lock, so an invalidateAll arriving afterwards
            // sets its bit again for the next pass. No view updates follow.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag values
    /* flag mapping
        0: null
    flag mapping end*/
}
