/*
 * Draws the Me header from MeHeaderViewModel. setViewModel stores the model, sets a dirty bit and
 * requests a rebind, and executeBindings then loads the icon and the display name. No observable
 * fields are registered, so onFieldChange always returns false and the header refreshes only on
 * setViewModel or invalidateAll.
 */
package com.pelnenix.bearing.databinding;

import android.util.SparseIntArray;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeHeaderViewModel;

public class ViewMeHeaderBindingImpl extends ViewMeHeaderBinding {

    private static final SparseIntArray sViewsWithIds = null;
    /**
     * Bit 0x1 marks a new model and 0x2 a full invalidate. The constructor's call to invalidateAll
     * replaces this all-ones start value.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ViewMeHeaderBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private ViewMeHeaderBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.support.v7.widget.Toolbar) bindings[0]
            , (com.pelnenix.view.RoundedLoadableImageView) bindings[1]
            , (android.widget.TextView) bindings[2]);
        this.ccUserToolbar.setTag(null);
        this.meHeaderIcon.setTag(null);
        this.meHeaderName.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x2L;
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
        // Only variable id 52 is accepted, and it is forwarded to setViewModel.
        if (52 == variableId) {
            setViewModel((MeHeaderViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(MeHeaderViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(52);
        super.requestRebind();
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
        MeHeaderViewModel viewModel = mViewModel;
        // Either bit triggers the same work. With a null model nothing is drawn, and the previous
        // icon and name stay.
        if ((dirtyFlags & 0x3L) != 0 && viewModel != null) {
            MeHeaderViewModel.loadIcon(this.meHeaderIcon, viewModel.getUserIconUrl());
            android.databinding.adapters.TextViewBindingAdapter.setText(this.meHeaderName, viewModel.getDisplayText(getRoot().getContext()));
        }
    }
}
