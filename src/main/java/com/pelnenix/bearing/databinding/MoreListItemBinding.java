/*
 * Declares the icon and title views of a "More" row, plus the LaunchItem it shows. inflate builds
 * the row through DataBindingUtil. MoreListItemBindingImpl implements setLaunchItem, storing the
 * item that getLaunchItem returns.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Binding of layout/more_list_item.xml: a launch item of the "More" list. */
public abstract class MoreListItemBinding extends ViewDataBinding {
    public final android.widget.ImageView moreListItemIcon;
    public final android.widget.TextView moreListItemTitle;
    protected com.pelnenix.bearing.client.model.LaunchItem mLaunchItem;

    /**
     * Keeps the two views handed in by the implementing class. The other arguments go unchanged to
     * ViewDataBinding.
     */
    protected MoreListItemBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.widget.ImageView moreListItemIcon, android.widget.TextView moreListItemTitle) {
        super(bindingComponent, root, localFieldCount);
        this.moreListItemIcon = moreListItemIcon;
        this.moreListItemTitle = moreListItemTitle;
    }

    public static MoreListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, com.pelnenix.bearing.R.layout.more_list_item, root, attachToRoot);
    }

    public abstract void setLaunchItem(com.pelnenix.bearing.client.model.LaunchItem launchItem);

    public com.pelnenix.bearing.client.model.LaunchItem getLaunchItem() {
        return mLaunchItem;
    }
}
