/*
 * Fills a "More" row from a LaunchItem and opens that item when the row is tapped. setLaunchItem
 * sets dirty bit 0x1 and invalidateAll sets 0x2. executeBindings snapshots and clears the bits
 * under lock. When either bit is set and an item is present, it loads the asset image and display
 * name, and it attaches the row listener only on 0x2. A tap with source id 1 passes the item and
 * the AccessHandler for the tapped view's context to NavigationHelper.
 */
package com.pelnenix.bearing.databinding;

import android.util.SparseIntArray;
import android.view.View;

public class MoreListItemBindingImpl extends MoreListItemBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = null;
    }
    private final android.widget.LinearLayout mboundView0;
    private final View.OnClickListener mCallback1;
    private long mDirtyFlags = 0xffffffffffffffffL;

    public MoreListItemBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // There are three bound views: index 0 is the root LinearLayout, 1 the icon and 2 the
        // title.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
    }

    private MoreListItemBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]);
        this.moreListItemIcon.setTag(null);
        this.moreListItemTitle.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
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
        // 28 is the launch item's variable id. Any other id returns false, and a wrongly typed
        // object throws from the cast.
        if (28 == variableId) {
            setLaunchItem((com.pelnenix.bearing.client.model.LaunchItem) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setLaunchItem(com.pelnenix.bearing.client.model.LaunchItem launchItem) {
        this.mLaunchItem = launchItem;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(28);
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
        com.pelnenix.bearing.client.model.LaunchItem launchItem = mLaunchItem;
        // Mask 0x3 combines the item bit and the invalidate bit. A null item leaves the icon and
        // title as they were.
        if ((dirtyFlags & 0x3L) != 0 && launchItem != null) {
            com.pelnenix.bearing.client.util.BindingAdaptersKt.loadImage(this.moreListItemIcon, launchItem.getAssetUrl());
            android.databinding.adapters.TextViewBindingAdapter.setText(this.moreListItemTitle, launchItem.getDisplayName());
        }
        if ((dirtyFlags & 0x2L) != 0) {
            this.mboundView0.setOnClickListener(mCallback1);
        }
    }

    @Override
    public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
        switch (sourceId) {
            case 1: {
                // mLaunchItem is read at tap time, so the row opens the item set last. With none
                // set, the tap is ignored.
                if (mLaunchItem != null) {
                    com.pelnenix.bearing.client.navigation.access.NavigationHelper.navigateToMoreListItem(com.pelnenix.bearing.client.navigation.access.AccessHandler.get(callbackArg_0.getContext()), mLaunchItem);
                }
                break;
            }
        }
    }
}
