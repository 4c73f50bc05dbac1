/*
 * Gives typed access to the three views of the quick links section: the outer layout, the
 * container inside it and its toolbar. It binds no variable, so callers obtain it through inflate
 * and then work on the views directly.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Binding of layout/quick_links_layout.xml: the quick links of the guide home. */
public abstract class QuickLinksLayoutBinding extends ViewDataBinding {
    public final android.widget.LinearLayout quickLinksContainer;
    public final android.widget.LinearLayout quickLinksLayout;
    public final android.support.v7.widget.Toolbar quickLinksToolbar;

    protected QuickLinksLayoutBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.widget.LinearLayout quickLinksContainer, android.widget.LinearLayout quickLinksLayout, android.support.v7.widget.Toolbar quickLinksToolbar) {
        super(bindingComponent, root, localFieldCount);
        this.quickLinksContainer = quickLinksContainer;
        this.quickLinksLayout = quickLinksLayout;
        this.quickLinksToolbar = quickLinksToolbar;
    }

    /**
     * Delegates to DataBindingUtil with the quick_links_layout resource. When attachToRoot is true
     * the inflated layout is added to root at once; otherwise root only provides layout
     * parameters.
     */
    public static QuickLinksLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, com.pelnenix.bearing.R.layout.quick_links_layout, root, attachToRoot);
    }
}
