/*
 * Abstract binding that holds the schedule layout, title, subtitle and description views, plus the
 * schedule base view model that the concrete binding fills through setViewModel. inflate goes
 * through DataBindingUtil with the guide_card_schedule_base resource and the default binding
 * component. getViewModel returns whatever the subclass last stored.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Binding of layout/guide_card_schedule_base.xml: a session, schedule item or note of a guide card. */
public abstract class GuideCardScheduleBaseBinding extends ViewDataBinding {
    public final android.widget.LinearLayout scheduleBaseLayout;
    public final android.widget.TextView scheduleDescription;
    public final android.widget.TextView scheduleSubtitle;
    public final android.widget.TextView scheduleTitle;
    /**
     * Set by the subclass's setViewModel; null until a view model is bound.
     */
    protected com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleBaseViewModel mViewModel;

    /**
     * Stores the four views passed by the subclass once the base binding is initialised.
     * localFieldCount is handed straight to ViewDataBinding.
     */
    protected GuideCardScheduleBaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount, android.widget.LinearLayout scheduleBaseLayout, android.widget.TextView scheduleDescription, android.widget.TextView scheduleSubtitle, android.widget.TextView scheduleTitle) {
        super(bindingComponent, root, localFieldCount);
        this.scheduleBaseLayout = scheduleBaseLayout;
        this.scheduleDescription = scheduleDescription;
        this.scheduleSubtitle = scheduleSubtitle;
        this.scheduleTitle = scheduleTitle;
    }

    public static GuideCardScheduleBaseBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return DataBindingUtil.inflate(inflater, com.pelnenix.bearing.R.layout.guide_card_schedule_base, root, attachToRoot);
    }

    public abstract void setViewModel(com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleBaseViewModel viewModel);

    public com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleBaseViewModel getViewModel() {
        return mViewModel;
    }
}
