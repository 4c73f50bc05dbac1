/*
 * Implements the quick links binding for a layout with no variables and no expressions. The
 * constructor finds the views, and each bind cycle only clears one dirty flag. Because setVariable
 * and onFieldChange always return false, only invalidateAll ever makes a rebind pending.
 */
package com.pelnenix.bearing.databinding;

import android.util.SparseIntArray;
import android.view.View;

public class QuickLinksLayoutBindingImpl extends QuickLinksLayoutBinding {

    /**
     * Gives the container and toolbar ids slots 1 and 2 of the bindings array that mapBindings
     * fills. Slot 0 is the layout's root, which is passed on as quickLinksLayout.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.pelnenix.bearing.R.id.quick_links_container, 1);
        sViewsWithIds.put(com.pelnenix.bearing.R.id.quick_links_toolbar, 2);
    }
    private long mDirtyFlags = 0xffffffffffffffffL;

    public QuickLinksLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private QuickLinksLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.LinearLayout) bindings[0]
            , (android.support.v7.widget.Toolbar) bindings[2]);
        this.quickLinksLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Flag 0x1 is the only bit this class uses. It keeps hasPendingBindings true until
            // executeBindings clears it.
            mDirtyFlags = 0x1L;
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
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

    }
}
