/*
 * Declares the binding for the dialog that edits a custom schedule event. It exposes twenty-eight
 * views as public final fields and one protected view model variable. Static inflate methods
 * create it from R.layout.dialog_edit_custom_schedule_event through DataBindingUtil. Storing the
 * view model is left to a concrete subclass.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.DataBindingUtil;
import android.support.design.widget.TextInputEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledMaterialButton;
import com.pelnenix.view.StyledTextView;

/**
 * This class only holds references and offers inflation; a subclass supplies the view lookup and
 * any binding logic.
 */
public abstract class DialogEditCustomScheduleEventBinding extends android.databinding.ViewDataBinding {
    /**
     * Set through setViewModel in a subclass and null until then, so any binding that reads it
     * must allow for null.
     */
    protected EditCustomScheduleItemViewModel mViewModel;
    /**
     * Every view field below is final and assigned once in the constructor, from arguments given
     * in the same order as these declarations.
     */
    public final ScrollView dialogMyScheduleCustomEventBody;
    public final StyledMaterialButton dialogMyScheduleCustomEventButtonSubmit;
    /**
     * The three text inputs use the design library's TextInputEditText, which gives its hint to an
     * enclosing TextInputLayout; read their content with getText.
     */
    public final TextInputEditText dialogMyScheduleEventDescription;
    public final TextInputEditText dialogMyScheduleEventLocation;
    public final TextInputEditText dialogMyScheduleEventName;
    public final StyledLinearLayout layoutDialogEditCustomScheduleItem;
    /**
     * Arrows and icons are StyledImageView fields, while date and time values sit in
     * StyledTextView fields rather than editable inputs.
     */
    public final StyledImageView myScheduleEndDateArrow;
    public final LinearLayout myScheduleEndDateTime;
    public final RelativeLayout myScheduleEndDateTimeAggregate;
    public final StyledImageView myScheduleEndTimeArrow;
    public final StyledImageView myScheduleEventAddInvitees;
    public final RelativeLayout myScheduleEventAddInviteesSection;
    public final LinearLayout myScheduleEventAddInviteesSubcontainer;
    public final StyledTextView myScheduleEventAddInviteesTitle;
    public final StyledImageView myScheduleEventAlertIcon;
    public final StyledImageView myScheduleEventAttendeesIcon;
    public final StyledTextView myScheduleEventEndDate;
    public final StyledTextView myScheduleEventEndTime;
    public final StyledTextView myScheduleEventInvitees;
    /**
     * A plain LinearLayout, so any rows shown in it are added as child views rather than through
     * an adapter.
     */
    public final LinearLayout myScheduleEventInviteesList;
    public final StyledTextView myScheduleEventReminderHeader;
    /**
     * The only Spinner in the dialog. Its choices come from whatever adapter a caller sets, as
     * this class sets none.
     */
    public final Spinner myScheduleEventReminderTime;
    public final StyledTextView myScheduleEventStartDate;
    public final RelativeLayout myScheduleEventStartDateLayout;
    public final StyledTextView myScheduleEventStartTime;
    public final StyledImageView myScheduleStartDateArrow;
    public final LinearLayout myScheduleStartDateTime;
    public final StyledImageView myScheduleStartTimeArrow;
  /**
   * Takes the twenty-eight views in declaration order. A subclass must pass each one with its
   * exact widget type, since the fields are typed to those classes.
   */
  protected DialogEditCustomScheduleEventBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , ScrollView dialogMyScheduleCustomEventBody
        , StyledMaterialButton dialogMyScheduleCustomEventButtonSubmit
        , TextInputEditText dialogMyScheduleEventDescription
        , TextInputEditText dialogMyScheduleEventLocation
        , TextInputEditText dialogMyScheduleEventName
        , StyledLinearLayout layoutDialogEditCustomScheduleItem
        , StyledImageView myScheduleEndDateArrow
        , LinearLayout myScheduleEndDateTime
        , RelativeLayout myScheduleEndDateTimeAggregate
        , StyledImageView myScheduleEndTimeArrow
        , StyledImageView myScheduleEventAddInvitees
        , RelativeLayout myScheduleEventAddInviteesSection
        , LinearLayout myScheduleEventAddInviteesSubcontainer
        , StyledTextView myScheduleEventAddInviteesTitle
        , StyledImageView myScheduleEventAlertIcon
        , StyledImageView myScheduleEventAttendeesIcon
        , StyledTextView myScheduleEventEndDate
        , StyledTextView myScheduleEventEndTime
        , StyledTextView myScheduleEventInvitees
        , LinearLayout myScheduleEventInviteesList
        , StyledTextView myScheduleEventReminderHeader
        , Spinner myScheduleEventReminderTime
        , StyledTextView myScheduleEventStartDate
        , RelativeLayout myScheduleEventStartDateLayout
        , StyledTextView myScheduleEventStartTime
        , StyledImageView myScheduleStartDateArrow
        , LinearLayout myScheduleStartDateTime
        , StyledImageView myScheduleStartTimeArrow
        ) {
    // Java requires the base constructor to run first, receiving the component, root and
    // observed-field count before any field is stored.
    super(_bindingComponent, _root, _localFieldCount);
    this.dialogMyScheduleCustomEventBody = dialogMyScheduleCustomEventBody;
    this.dialogMyScheduleCustomEventButtonSubmit = dialogMyScheduleCustomEventButtonSubmit;
    this.dialogMyScheduleEventDescription = dialogMyScheduleEventDescription;
    this.dialogMyScheduleEventLocation = dialogMyScheduleEventLocation;
    this.dialogMyScheduleEventName = dialogMyScheduleEventName;
    this.layoutDialogEditCustomScheduleItem = layoutDialogEditCustomScheduleItem;
    this.myScheduleEndDateArrow = myScheduleEndDateArrow;
    this.myScheduleEndDateTime = myScheduleEndDateTime;
    this.myScheduleEndDateTimeAggregate = myScheduleEndDateTimeAggregate;
    this.myScheduleEndTimeArrow = myScheduleEndTimeArrow;
    this.myScheduleEventAddInvitees = myScheduleEventAddInvitees;
    this.myScheduleEventAddInviteesSection = myScheduleEventAddInviteesSection;
    this.myScheduleEventAddInviteesSubcontainer = myScheduleEventAddInviteesSubcontainer;
    this.myScheduleEventAddInviteesTitle = myScheduleEventAddInviteesTitle;
    this.myScheduleEventAlertIcon = myScheduleEventAlertIcon;
    this.myScheduleEventAttendeesIcon = myScheduleEventAttendeesIcon;
    this.myScheduleEventEndDate = myScheduleEventEndDate;
    this.myScheduleEventEndTime = myScheduleEventEndTime;
    this.myScheduleEventInvitees = myScheduleEventInvitees;
    this.myScheduleEventInviteesList = myScheduleEventInviteesList;
    this.myScheduleEventReminderHeader = myScheduleEventReminderHeader;
    this.myScheduleEventReminderTime = myScheduleEventReminderTime;
    this.myScheduleEventStartDate = myScheduleEventStartDate;
    this.myScheduleEventStartDateLayout = myScheduleEventStartDateLayout;
    this.myScheduleEventStartTime = myScheduleEventStartTime;
    this.myScheduleStartDateArrow = myScheduleStartDateArrow;
    this.myScheduleStartDateTime = myScheduleStartDateTime;
    this.myScheduleStartTimeArrow = myScheduleStartTimeArrow;
  }
    /**
     * Abstract here; storing the model, marking the binding dirty and requesting a rebind are left
     * to the subclass.
     */
    public abstract void setViewModel(EditCustomScheduleItemViewModel viewModel);

    /**
     * Delegates to the four-argument overload with DataBindingUtil's default component, which is
     * null unless the app set one.
     */
    public static DialogEditCustomScheduleEventBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    public static DialogEditCustomScheduleEventBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout and creates its matching binding. With attachToRoot
        // false and a non-null root, the root supplies only the layout parameters.
        return (DialogEditCustomScheduleEventBinding)android.databinding.DataBindingUtil.<DialogEditCustomScheduleEventBinding>inflate(inflater, com.pelnenix.bearing.R.layout.dialog_edit_custom_schedule_event, root, attachToRoot, bindingComponent);
    }
}
