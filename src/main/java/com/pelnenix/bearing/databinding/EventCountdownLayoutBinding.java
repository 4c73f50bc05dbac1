/*
 * Holds the views of a countdown layout: four per-unit child bindings (days, hours, minutes,
 * seconds), a "starting in" text view and the root constraint layout, plus a bindable
 * CountdownViewModel. Subclasses supply setViewModel and receive the views through the
 * constructor.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel;
import com.pelnenix.view.StyledConstraintLayout;
import com.pelnenix.view.StyledTextView;

public abstract class EventCountdownLayoutBinding extends ViewDataBinding {

    @NonNull
    public final EventCountdownUnitBinding countdownDays;
    @NonNull
    public final EventCountdownUnitBinding countdownHours;
    @NonNull
    public final EventCountdownUnitBinding countdownMinutes;
    @NonNull
    public final EventCountdownUnitBinding countdownSeconds;
    @NonNull
    public final StyledTextView countdownStartingIn;
    @NonNull
    public final StyledConstraintLayout eventCountdownLayout;
    @Bindable
    protected CountdownViewModel mViewModel;

    /**
     * localFieldCount is passed straight to ViewDataBinding and is chosen by the subclass.
     */
    protected EventCountdownLayoutBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
        , EventCountdownUnitBinding countdownDays
        , EventCountdownUnitBinding countdownHours
        , EventCountdownUnitBinding countdownMinutes
        , EventCountdownUnitBinding countdownSeconds
        , StyledTextView countdownStartingIn
        , StyledConstraintLayout eventCountdownLayout
    ) {
        super(bindingComponent, root, localFieldCount);
        this.countdownDays = countdownDays;
        // Links each unit binding to this one as an included child binding, so the four are bound
        // as part of this layout.
        setContainedBinding(this.countdownDays);;
        this.countdownHours = countdownHours;
        setContainedBinding(this.countdownHours);;
        this.countdownMinutes = countdownMinutes;
        setContainedBinding(this.countdownMinutes);;
        this.countdownSeconds = countdownSeconds;
        setContainedBinding(this.countdownSeconds);;
        this.countdownStartingIn = countdownStartingIn;
        this.eventCountdownLayout = eventCountdownLayout;
    }
    public abstract void setViewModel(@Nullable CountdownViewModel ViewModel);

}
