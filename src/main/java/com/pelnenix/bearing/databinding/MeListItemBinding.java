/*
 * Declares the icon, title and badge views of a "Me" row, plus its MeListItemViewModel slot.
 * inflate builds the row from its layout with the default binding component, and setViewModel is
 * left to MeListItemBindingImpl.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeListItemViewModel;

/** Binding of layout/me_list_item.xml: a row of the "Me" list. */
public abstract class MeListItemBinding extends ViewDataBinding {
    /**
     * Custom image view for the row icon, which MeListItemBindingImpl fills through
     * MeListItemViewModel.loadImage.
     */
    public final com.pelnenix.view.StyledImageView meListItemIcon;
    public final android.widget.TextView meListItemTitle;
    /**
     * Filled by MeListItemViewModel.loadBadge with a count that is 0 whenever the model is not
     * badged.
     */
    public final android.widget.TextView meListItemBadge;
    protected MeListItemViewModel mViewModel;

    protected MeListItemBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                com.pelnenix.view.StyledImageView meListItemIcon, android.widget.TextView meListItemTitle,
                                android.widget.TextView meListItemBadge) {
        super(bindingComponent, root, localFieldCount);
        this.meListItemIcon = meListItemIcon;
        this.meListItemTitle = meListItemTitle;
        this.meListItemBadge = meListItemBadge;
    }

    public static MeListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, com.pelnenix.bearing.R.layout.me_list_item, root, attachToRoot);
    }

    public abstract void setViewModel(MeListItemViewModel viewModel);
}
