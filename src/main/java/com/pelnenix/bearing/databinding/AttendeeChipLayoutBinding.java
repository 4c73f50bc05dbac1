/*
 * Abstract data binding for an attendee chip. It exposes the chip's name text and remove icon, and
 * declares setters for the attendee, the removable flag and the picker view model. The inflate
 * methods create the concrete binding from the attendee_chip_layout resource; the short form
 * passes the default binding component.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.model.Attendee;

public abstract class AttendeeChipLayoutBinding extends android.databinding.ViewDataBinding {
    /**
     * The attendee the chip shows; the implementation displays its full name with suffix and
     * passes it to the view model when the remove icon is clicked.
     */
    protected Attendee mAttendee;
    /**
     * Controls the remove icon: true makes it visible, false sets it to GONE.
     */
    protected boolean mIsRemovable;
    protected AttendeePickerViewModel mViewModel;
    public final TextView attendeeChipName;
    public final ImageView attendeeChipRemove;
  protected AttendeeChipLayoutBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , TextView attendeeChipName
        , ImageView attendeeChipRemove
        ) {
    super(_bindingComponent, _root, _localFieldCount);
    this.attendeeChipName = attendeeChipName;
    this.attendeeChipRemove = attendeeChipRemove;
  }
    public abstract void setAttendee(Attendee attendee);
    public abstract void setIsRemovable(boolean isRemovable);
    public abstract void setViewModel(AttendeePickerViewModel viewModel);

    public static AttendeeChipLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static AttendeeChipLayoutBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        return (AttendeeChipLayoutBinding)android.databinding.DataBindingUtil.<AttendeeChipLayoutBinding>inflate(inflater, com.pelnenix.bearing.R.layout.attendee_chip_layout, root, attachToRoot, bindingComponent);
    }
}
