/*
 * Holds the Me header's toolbar, round user image and name text, together with the
 * MeHeaderViewModel that supplies the picture URL and display text. A caller inflates it and hands
 * the model to setViewModel. The subclass keeps that model in mViewModel, which getViewModel
 * returns and which is null before the first call.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.me.viewmodel.MeHeaderViewModel;

/** Binding of layout/view_me_header.xml: the toolbar of the "Me" screen with the user's picture and name. */
public abstract class ViewMeHeaderBinding extends ViewDataBinding {
    public final android.support.v7.widget.Toolbar ccUserToolbar;
    public final com.pelnenix.view.RoundedLoadableImageView meHeaderIcon;
    public final android.widget.TextView meHeaderName;
    protected MeHeaderViewModel mViewModel;

    protected ViewMeHeaderBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                  android.support.v7.widget.Toolbar ccUserToolbar,
                                  com.pelnenix.view.RoundedLoadableImageView meHeaderIcon, android.widget.TextView meHeaderName) {
        super(bindingComponent, root, localFieldCount);
        this.ccUserToolbar = ccUserToolbar;
        this.meHeaderIcon = meHeaderIcon;
        this.meHeaderName = meHeaderName;
    }

    public static ViewMeHeaderBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, com.pelnenix.bearing.R.layout.view_me_header, root, attachToRoot);
    }

    /**
     * Stores the model and schedules a rebind. The implementation does not observe the model, so
     * later changes inside it appear only after another call or invalidateAll.
     */
    public abstract void setViewModel(MeHeaderViewModel viewModel);

    public MeHeaderViewModel getViewModel() {
        return mViewModel;
    }
}
