/*
 * Wraps the styled button of a launch item layout and the LaunchItem it shows. Callers inflate it,
 * pass the item to setLaunchItem and can read it back with getLaunchItem. This class never assigns
 * mLaunchItem, so the getter returns null until a subclass stores an item.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Binding of layout/view_launch_button.xml: a launch item as a button. */
public abstract class ViewLaunchButtonBinding extends ViewDataBinding {
    public final com.pelnenix.view.StyledLaunchButton launchButton;
    protected com.pelnenix.bearing.client.model.LaunchItem mLaunchItem;

    protected ViewLaunchButtonBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, com.pelnenix.view.StyledLaunchButton launchButton) {
        super(bindingComponent, root, localFieldCount);
        this.launchButton = launchButton;
    }

    /**
     * Inflates view_launch_button through DataBindingUtil, which returns the binding for that
     * layout.
     */
    public static ViewLaunchButtonBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, com.pelnenix.bearing.R.layout.view_launch_button, root, attachToRoot);
    }

    public abstract void setLaunchItem(com.pelnenix.bearing.client.model.LaunchItem launchItem);

    public com.pelnenix.bearing.client.model.LaunchItem getLaunchItem() {
        return mLaunchItem;
    }
}
