/*
 * Holds the two views of one quick link row, an icon and a title, together with the launch item
 * they show. A caller gets an instance from inflate, passes the item to setLaunchItem and reads it
 * back through getLaunchItem. This class never writes mLaunchItem itself, so the getter returns
 * null until a subclass stores an item.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Binding of layout/quick_link_item.xml: a quick link, one of the event's launch items. */
public abstract class QuickLinkItemBinding extends ViewDataBinding {
    public final com.pelnenix.view.StyledTintableImageView quickLinkIcon;
    public final android.widget.TextView quickLinkTitle;
    protected com.pelnenix.bearing.client.model.LaunchItem mLaunchItem;

    protected QuickLinkItemBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, com.pelnenix.view.StyledTintableImageView quickLinkIcon, android.widget.TextView quickLinkTitle) {
        super(bindingComponent, root, localFieldCount);
        this.quickLinkIcon = quickLinkIcon;
        this.quickLinkTitle = quickLinkTitle;
    }

    /**
     * Inflates quick_link_item through DataBindingUtil, which returns the binding for that layout.
     * When attachToRoot is false, root only supplies layout parameters and the caller must add the
     * view to a parent.
     */
    public static QuickLinkItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, com.pelnenix.bearing.R.layout.quick_link_item, root, attachToRoot);
    }

    public abstract void setLaunchItem(com.pelnenix.bearing.client.model.LaunchItem launchItem);

    public com.pelnenix.bearing.client.model.LaunchItem getLaunchItem() {
        return mLaunchItem;
    }
}
