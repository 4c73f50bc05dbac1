/*
 * Binds the photo fragment's prompt and image to SocialPostPhotoFragmentViewModel. setViewModel,
 * and changes reported by the registered model, set dirty bits and request a rebind.
 * executeBindings then redraws both views from the model in one pass. It clears mDirtyFlags
 * without reading it, so any pending change rewrites both visibilities and the bitmap together.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.client.socialsharing.views.SocialPostPhotoFragmentViewModel;

public class SocialPostPhotoFragmentBindingImpl extends SocialPostPhotoFragmentBinding {

    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    // 0x1 viewModel, 0x2 its photo
    private long mDirtyFlags = 0xffffffffffffffffL;

    public SocialPostPhotoFragmentBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private SocialPostPhotoFragmentBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[2]);
        this.socialPostAddPhoto.setTag(null);
        this.socialPostPhoto.setTag(null);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x3L;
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
            setViewModel((SocialPostPhotoFragmentViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(SocialPostPhotoFragmentViewModel viewModel) {
        // Registering in slot 0 routes the model's property changes into onFieldChange.
        updateRegistration(0, viewModel);
        this.mViewModel = viewModel;
        synchronized (this) {
            mDirtyFlags |= 0x3L;
        }
        notifyPropertyChanged(52);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only field ids 0, 22, 34 and 47 count as changes, and they set bit 0x2. Any other id
        // returns false, so no rebind is requested.
        boolean changed = fieldId == 0 || fieldId == 22 || fieldId == 34 || fieldId == 47;
        if (changed) {
            synchronized (this) {
                mDirtyFlags |= 0x2L;
            }
        }
        return changed;
    }

    @Override
    protected void executeBindings() {
        // The flags are cleared without being tested, since every bind sets all three view
        // properties anyway.
        synchronized (this) {
            mDirtyFlags = 0;
        }
        SocialPostPhotoFragmentViewModel viewModel = mViewModel;
        // A null model leaves the views untouched, so they keep whatever the layout or the last
        // bind gave them.
        if (viewModel != null) {
            this.socialPostAddPhoto.setVisibility(viewModel.getPhotoBoxVisibility());
            this.socialPostPhoto.setVisibility(viewModel.getImageVisibility());
            this.socialPostPhoto.setImageBitmap(viewModel.getThumbnail());
        }
    }
}
