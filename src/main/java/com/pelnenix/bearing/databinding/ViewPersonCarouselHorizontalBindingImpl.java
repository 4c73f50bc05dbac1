/*
 * Binds a person carousel view model to a horizontal row made of an image, a title, a subtext and
 * a click on the whole row. Setting the view model or invalidating sets bits in mDirtyFlags and
 * requests a rebind. executeBindings later takes and clears those bits under the lock and pushes
 * the view model's values into the views. Row clicks go through mCallback1 to
 * _internalCallbackOnClick, which forwards them to whichever view model is set at click time.
 */
package com.pelnenix.bearing.databinding;

import android.util.SparseIntArray;
import android.view.View;

public class ViewPersonCarouselHorizontalBindingImpl extends ViewPersonCarouselHorizontalBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    private final android.widget.LinearLayout mboundView0;
    private final View.OnClickListener mCallback1;
    /**
     * Bit 0x1 marks a new view model and bit 0x2 a full rebind; the all-ones start value is
     * replaced by invalidateAll in the constructor.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public ViewPersonCarouselHorizontalBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // mapBindings collects the layout's four views into an array that the private constructor
        // casts: 0 the root row, 1 the image, 2 the title, 3 the subtext.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private ViewPersonCarouselHorizontalBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.pelnenix.view.RoundedLoadableImageView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]);
        this.personCarouselImage.setTag(null);
        this.personCarouselSubtext.setTag(null);
        this.personCarouselTitle.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Source id 1 is the case _internalCallbackOnClick handles, so clicks on the row reach the
        // view model's onClick.
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        // Sets the 0x2 bit so the first executeBindings attaches the click listener and, once a
        // view model is set, fills the views.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, because executeBindings tests the view model against mask
            // 0x3, so 0x2 already covers what 0x1 would trigger.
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
        // Only variable id 52 is handled; any other id returns false so the caller knows this
        // binding has no such variable.
        if (52 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel viewModel) {
        this.mViewModel = viewModel;
        synchronized (this) {
            // A change made while executeBindings runs is not lost: the bit stays set after that
            // pass's snapshot and triggers another pass.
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
        // Snapshot and reset happen together under the lock so each dirty bit is handled by
        // exactly one pass.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel viewModel = mViewModel;
        // Either bit refreshes the image and texts, e.g. flags 0x1 after setViewModel or 0x2 after
        // invalidateAll; with no view model the views keep what they last showed.
        if ((dirtyFlags & 0x3L) != 0 && viewModel != null) {
            com.pelnenix.bearing.client.eventguide.guide.viewmodel.PersonCarouselViewModel.loadImage(this.personCarouselImage, viewModel.getImageUrl());
            android.databinding.adapters.TextViewBindingAdapter.setText(this.personCarouselTitle, viewModel.getTitle());
            android.databinding.adapters.TextViewBindingAdapter.setText(this.personCarouselSubtext, viewModel.getSubText());
        }
        // The listener depends only on the 0x2 bit because it reads mViewModel at click time, so a
        // new view model needs no new listener.
        if ((dirtyFlags & 0x2L) != 0) {
            this.mboundView0.setOnClickListener(mCallback1);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        switch (sourceId) {
            case 1: {
                // A click with no view model set does nothing.
                if (mViewModel != null) {
                    mViewModel.onClick(callbackArg_0.getContext());
                }
                break;
            }
        }
    }
}
