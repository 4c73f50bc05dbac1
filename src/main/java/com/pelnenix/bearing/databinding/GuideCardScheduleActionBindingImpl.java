/*
 * Binds a schedule action view model to a guide card with an icon, heading, description and action
 * button. setViewModel sets dirty bit 0x1 and invalidateAll sets 0x2. When either bit is set and a
 * view model is present, executeBindings refreshes the icon and texts and hides the empty ones.
 * Clicks on the action button go through mCallback1 to _internalCallbackOnClick, which invokes the
 * view model's action with the clicked view.
 */
package com.pelnenix.bearing.databinding;

import android.util.SparseIntArray;
import android.view.View;

public class GuideCardScheduleActionBindingImpl extends GuideCardScheduleActionBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    /**
     * Only the two guidelines need an id lookup, at slots 5 and 6. The views at slots 1 to 4 are
     * bound views, whose tags the constructor resets to null.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.pelnenix.bearing.R.id.guideline_middle, 5);
        sViewsWithIds.put(com.pelnenix.bearing.R.id.guideline_right, 6);
    }
    private final android.support.constraint.ConstraintLayout mboundView0;
    private final View.OnClickListener mCallback1;
    /**
     * Every bit starts set; the constructor's invalidateAll replaces them with 0x2, so the first
     * bind attaches the listener.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public GuideCardScheduleActionBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, null, sViewsWithIds));
    }

    private GuideCardScheduleActionBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots follow the superclass constructor order: 4 is the action button, 3 the
        // description, 5 and 6 the guidelines, 2 the heading and 1 the icon.
        super(bindingComponent, root, 0
            , (com.pelnenix.view.StyledMaterialButton) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (android.support.constraint.Guideline) bindings[5]
            , (android.support.constraint.Guideline) bindings[6]
            , (android.widget.TextView) bindings[2]
            , (com.pelnenix.view.StyledImageView) bindings[1]);
        this.action.setTag(null);
        this.description.setTag(null);
        this.heading.setTag(null);
        this.icon.setTag(null);
        this.mboundView0 = (android.support.constraint.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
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
        if (52 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel) variable);
            return true;
        }
        return false;
    }

    public void setViewModel(com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel viewModel) {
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
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel viewModel = mViewModel;
        // With a null view model nothing is updated, so the views keep their previous content. The
        // icon is shown only for a nonzero resource id, and the heading and description only when
        // they are non-empty.
        if ((dirtyFlags & 0x3L) != 0 && viewModel != null) {
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setImageViewResourceId(this.icon, viewModel.getIconResId());
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.icon, viewModel.getIconResId() != 0);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.heading, viewModel.getHeading());
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.heading, !android.text.TextUtils.isEmpty(viewModel.getHeading()));
            android.databinding.adapters.TextViewBindingAdapter.setText(this.description, viewModel.getDescription());
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setViewVisibility(this.description, !android.text.TextUtils.isEmpty(viewModel.getDescription()));
            android.databinding.adapters.TextViewBindingAdapter.setText(this.action, viewModel.getActionText());
            com.pelnenix.bearing.client.util.BindingAdaptersKt.setTextViewLeftIcon(this.action, viewModel.getActionIcon());
        }
        // The click listener depends on no variable, so it is attached only on an invalidate-all
        // pass, including the first one.
        if ((dirtyFlags & 0x2L) != 0) {
            this.action.setOnClickListener(mCallback1);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // Source id 1 is the only id, matching the single listener created in the constructor;
        // with a null view model the click is dropped.
        switch (sourceId) {
            case 1: {
                if (mViewModel != null) {
                    mViewModel.getAction().invoke(callbackArg_0);
                }
                break;
            }
        }
    }
}
