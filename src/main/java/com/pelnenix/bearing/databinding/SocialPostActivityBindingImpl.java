/*
 * Keeps the post screen's views in step with SocialPostActivityViewModel. setViewModel and
 * onFieldChange set bits in mDirtyFlags and request a rebind. executeBindings then takes and
 * clears those bits under the object lock and updates only the view groups whose bits are set.
 * Submit button clicks come back through _internalCallbackOnClick, which forwards them to the
 * model.
 */
package com.pelnenix.bearing.databinding;

import android.view.View;

import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivityViewModel;

public class SocialPostActivityBindingImpl extends SocialPostActivityBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    /**
     * Click listener with source id 1 that routes submit button clicks to
     * _internalCallbackOnClick. executeBindings attaches it only when bit 0x8 is set.
     */
    private final View.OnClickListener mCallback1;
    // 0x1 viewModel, 0x2 its char count, 0x4 its submit button, 0x8 invalidate all
    private long mDirtyFlags = 0xffffffffffffffffL;

    public SocialPostActivityBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private SocialPostActivityBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.widget.EditText) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.Button) bindings[3]);
        this.socialPostEditBox.setTag(null);
        this.socialPostCharCount.setTag(null);
        this.socialPostSubmitButton.setTag(null);
        ((View) bindings[0]).setTag(null);
        setRootTag(root);
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets all four bits, so the next bind rewrites every view and attaches the click
            // listener.
            mDirtyFlags = 0xfL;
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
        // Accepts only variable id 52 and forwards it to setViewModel. Any other id returns false.
        if (52 == variableId) {
            setViewModel((SocialPostActivityViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(SocialPostActivityViewModel viewModel) {
        // Registering the model in slot 0 makes its property changes reach onFieldChange. A newly
        // set model replaces the previous registration.
        updateRegistration(0, viewModel);
        this.mViewModel = viewModel;
        synchronized (this) {
            // 0x7 marks the text, counter and button for rebinding. It leaves out 0x8, so the
            // click listener is not attached again.
            mDirtyFlags |= 0x7L;
        }
        notifyPropertyChanged(52);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Maps a changed field id to dirty bits. Id 0 means the whole model changed and sets 0x7;
        // ids 6 and 7 set the counter bit 0x2; ids 42 to 44 set the button bit 0x4. Any other id
        // sets nothing and returns false, so no rebind follows. For example, id 43 sets only 0x4.
        long flags = fieldId == 0 ? 0x7L : fieldId == 6 || fieldId == 7 ? 0x2L : fieldId >= 42 && fieldId <= 44 ? 0x4L : 0;
        synchronized (this) {
            mDirtyFlags |= flags;
        }
        return flags != 0;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        SocialPostActivityViewModel viewModel = mViewModel;
        // The edit box text is rewritten only under the model bit, so a counter or button change
        // never replaces the text in the box.
        if ((dirtyFlags & 0x1L) != 0 && viewModel != null) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.socialPostEditBox, viewModel.getText());
        }
        // Mask 0x3 means that either a new model or a counter change refreshes the count and its
        // color. The model's color value is resolved as a color resource against the counter view.
        if ((dirtyFlags & 0x3L) != 0 && viewModel != null) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.socialPostCharCount, String.valueOf(viewModel.getCharCount()));
            this.socialPostCharCount.setTextColor(getColorFromResource(this.socialPostCharCount, viewModel.getCharCountTextColor()));
        }
        if ((dirtyFlags & 0x5L) != 0 && viewModel != null) {
            this.socialPostSubmitButton.setEnabled(viewModel.isSubmitButtonEnabled());
            this.socialPostSubmitButton.setBackgroundColor(getColorFromResource(this.socialPostSubmitButton, viewModel.getSubmitButtonBackgroundColor()));
            this.socialPostSubmitButton.setTextColor(getColorFromResource(this.socialPostSubmitButton, viewModel.getSubmitButtonTextColor()));
        }
        if ((dirtyFlags & 0x8L) != 0) {
            this.socialPostSubmitButton.setOnClickListener(mCallback1);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // With no model the click is dropped; otherwise the button's context goes to
        // onShareButtonClicked.
        if (mViewModel != null) {
            mViewModel.onShareButtonClicked(callbackArg_0.getContext());
        }
    }
}
