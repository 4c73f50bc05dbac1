/*
 * Fills a "Me" row from its view model and forwards taps on the row to that model. setViewModel
 * sets dirty bit 0x1 and invalidateAll sets 0x2. executeBindings takes and clears the bits under
 * lock. When either bit is set and a model is present, it refreshes icon, title, badge and content
 * description. It attaches the row's click listener only on 0x2. A tap with source id 1 calls the
 * model's onClick with the tapped view.
 */
package com.pelnenix.bearing.databinding;

import android.util.SparseIntArray;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel;

public class MeListItemBindingImpl extends MeListItemBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final SparseIntArray sViewsWithIds = null;
    private final android.widget.LinearLayout mboundView0;
    private final View.OnClickListener mCallback1;
    private long mDirtyFlags = 0xffffffffffffffffL;

    public MeListItemBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // There are four bound views: index 0 is the root LinearLayout, 1 the icon, 2 the title
        // and 3 the badge.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, sViewsWithIds));
    }

    private MeListItemBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.pelnenix.view.StyledImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[3]);
        this.meListItemIcon.setTag(null);
        this.meListItemTitle.setTag(null);
        this.meListItemBadge.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        mCallback1 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Overwrites pending bits with 0x2. The content mask 0x3 also covers this bit, so a
            // full invalidate refreshes everything.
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
            setViewModel((MeListItemViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(MeListItemViewModel viewModel) {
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
        MeListItemViewModel viewModel = mViewModel;
        // Runs after a new model (0x1) or an invalidate (0x2). With a null model, the previous
        // icon, title, badge and description stay.
        if ((dirtyFlags & 0x3L) != 0 && viewModel != null) {
            MeListItemViewModel.loadImage(this.meListItemIcon, viewModel.getIcon());
            android.databinding.adapters.TextViewBindingAdapter.setText(this.meListItemTitle, viewModel.getTitle());
            // An unbadged model always passes 0. For example, isBadged false with a badge count of
            // 5 still hands 0 to loadBadge.
            MeListItemViewModel.loadBadge(this.meListItemBadge, viewModel.isBadged() ? viewModel.getBadgeCount() : 0);
            // The description is built by the model from the root's context and set on the root,
            // so it describes the whole row.
            this.mboundView0.setContentDescription(viewModel.getContentDescription(getRoot().getContext()));
        }
        if ((dirtyFlags & 0x2L) != 0) {
            this.mboundView0.setOnClickListener(mCallback1);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        // Source 1 is the only listener here. A tap is ignored while no model is set.
        if (sourceId == 1 && mViewModel != null) {
            mViewModel.onClick(callbackArg_0);
        }
    }
}
