/*
 * Declares the binding for one countdown unit: two styled text views, one for the value and one
 * for the label, plus the bindable value and label strings. The constructor stores the views
 * passed in by the implementing class, which also supplies setValue and setLabel.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.pelnenix.view.StyledTextView;

public abstract class EventCountdownUnitBinding extends ViewDataBinding {
  @NonNull
  public final StyledTextView countdownUnitLabel;
  @NonNull
  public final StyledTextView countdownUnitValue;
  @Bindable
  protected String mValue;
  @Bindable
  protected String mLabel;
  
  protected EventCountdownUnitBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      StyledTextView countdownUnitLabel, StyledTextView countdownUnitValue) {
    super(_bindingComponent, _root, _localFieldCount);
    this.countdownUnitLabel = countdownUnitLabel;
    this.countdownUnitValue = countdownUnitValue;
  }
  public abstract void setValue(@Nullable String Value);
  public abstract void setLabel(@Nullable String Label);
}
