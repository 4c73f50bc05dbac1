/*
 * Holds a ScheduleActionViewModel and six views of a schedule-action card: the action button, the
 * description and heading texts, the icon and two constraint guidelines. A subclass supplies the
 * views to the constructor, which passes the local field count to ViewDataBinding and stores each
 * view in a public final field. The model sits in a protected field for the subclass to bind.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingComponent;
import android.support.constraint.Guideline;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.ScheduleActionViewModel;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledMaterialButton;

public abstract class GuideCardScheduleActionBinding extends android.databinding.ViewDataBinding {
    protected ScheduleActionViewModel mViewModel;
    public final StyledMaterialButton action;
    public final TextView description;
    public final Guideline guidelineMiddle;
    public final Guideline guidelineRight;
    public final TextView heading;
    public final StyledImageView icon;
    protected GuideCardScheduleActionBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
        , StyledMaterialButton action
        , TextView description
        , Guideline guidelineMiddle
        , Guideline guidelineRight
        , TextView heading
        , StyledImageView icon
        ) {
        super(bindingComponent, root, localFieldCount);
        this.action = action;
        this.description = description;
        this.guidelineMiddle = guidelineMiddle;
        this.guidelineRight = guidelineRight;
        this.heading = heading;
        this.icon = icon;
    }
}
