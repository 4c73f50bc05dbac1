/*
 * Declares the binding for one row of an attendee list. It exposes four public views for avatar,
 * name, organization and title, plus two protected variables: a list-item view model and a picker
 * view model used as click handler. Static inflate methods create the row through DataBindingUtil,
 * and a concrete subclass implements the two setters.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingUtil;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.client.eventguide.attendeepicker.viewmodel.AttendeePickerViewModel;
import com.pelnenix.bearing.client.eventguide.attendees.viewmodel.AttendeeListItemViewModel;
import com.pelnenix.view.RoundedLoadableImageView;
import com.pelnenix.view.StyledTextView;

public abstract class AttendeesListItemBinding extends android.databinding.ViewDataBinding {
    /**
     * The subclass reads this only when a row is clicked, passing it the row's attendee.
     */
    protected AttendeePickerViewModel mClickHandler;
    /**
     * Supplies the attendee and display values for the row; it may be null until set.
     */
    protected AttendeeListItemViewModel mViewModel;
    public final RoundedLoadableImageView ccMyContactContactAvatar;
    public final TextView ccMyContactContactName;
    public final StyledTextView ccMyContactOrganization;
    public final TextView ccMyContactTitle;
  protected AttendeesListItemBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , RoundedLoadableImageView ccMyContactContactAvatar
        , TextView ccMyContactContactName
        , StyledTextView ccMyContactOrganization
        , TextView ccMyContactTitle
        ) {
    super(_bindingComponent, _root, _localFieldCount);
    this.ccMyContactContactAvatar = ccMyContactContactAvatar;
    this.ccMyContactContactName = ccMyContactContactName;
    this.ccMyContactOrganization = ccMyContactOrganization;
    this.ccMyContactTitle = ccMyContactTitle;
  }
    public abstract void setClickHandler(AttendeePickerViewModel clickHandler);
    public abstract void setViewModel(AttendeeListItemViewModel viewModel);

    /**
     * Uses DataBindingUtil's default component, which is null unless the app set one; the
     * four-argument overload takes an explicit component.
     */
    public static AttendeesListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static AttendeesListItemBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // Inflates R.layout.attendees_list_item and returns its binding; attachToRoot has the
        // usual LayoutInflater meaning.
        return (AttendeesListItemBinding)android.databinding.DataBindingUtil.<AttendeesListItemBinding>inflate(inflater, com.pelnenix.bearing.R.layout.attendees_list_item, root, attachToRoot, bindingComponent);
    }
}
