/*
 * Declares the binding for the event lockup layout, which shows an event icon and a title inside a
 * linear layout. It holds the three views as final fields, set once by the constructor, and the
 * current EventLockupViewModel as a bindable field. The implementing class supplies setViewModel,
 * which stores the model and schedules a rebind.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.EventLockupViewModel;

public abstract class EventLockupLayoutBinding extends ViewDataBinding {
  @NonNull
  public final ImageView eventLockupIcon;
  @NonNull
  public final LinearLayout eventLockupLayout;
  @NonNull
  public final TextView eventLockupTitle;
  @Bindable
  protected EventLockupViewModel mViewModel;
  
  protected EventLockupLayoutBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      ImageView eventLockupIcon, LinearLayout eventLockupLayout, TextView eventLockupTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.eventLockupIcon = eventLockupIcon;
    this.eventLockupLayout = eventLockupLayout;
    this.eventLockupTitle = eventLockupTitle;
  }
  public abstract void setViewModel(@Nullable EventLockupViewModel ViewModel);
}
