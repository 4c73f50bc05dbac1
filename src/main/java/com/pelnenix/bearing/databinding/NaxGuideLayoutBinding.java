/*
 * Declares the guide home views (app bar, its content, collapsing toolbar, card list and progress
 * bar) and the GuideViewModel slot. inflate builds the binding from the layout, and getViewModel
 * returns whatever the subclass stored. NaxGuideLayoutBindingImpl ties the progress bar and card
 * list to observable fields of the model. The three app bar views are only looked up by id and
 * exposed for callers.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Binding of layout/nax_guide_layout.xml: the guide home, its cards bound to the GuideViewModel. */
public abstract class NaxGuideLayoutBinding extends ViewDataBinding {
    public final android.support.design.widget.AppBarLayout appBar;
    public final android.widget.LinearLayout appBarContent;
    public final android.support.design.widget.CollapsingToolbarLayout collapsingToolbar;
    public final android.support.v7.widget.RecyclerView guideCards;
    public final android.widget.ProgressBar guideProgress;
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel mViewModel;

    /**
     * localFieldCount goes unchanged to ViewDataBinding. NaxGuideLayoutBindingImpl passes 3, one
     * slot for each observable it watches.
     */
    protected NaxGuideLayoutBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.support.design.widget.AppBarLayout appBar, android.widget.LinearLayout appBarContent, android.support.design.widget.CollapsingToolbarLayout collapsingToolbar, android.support.v7.widget.RecyclerView guideCards, android.widget.ProgressBar guideProgress) {
        super(bindingComponent, root, localFieldCount);
        this.appBar = appBar;
        this.appBarContent = appBarContent;
        this.collapsingToolbar = collapsingToolbar;
        this.guideCards = guideCards;
        this.guideProgress = guideProgress;
    }

    public static NaxGuideLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, com.pelnenix.bearing.R.layout.nax_guide_layout, root, attachToRoot);
    }

    public abstract void setViewModel(com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel viewModel);

    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideViewModel getViewModel() {
        return mViewModel;
    }
}
