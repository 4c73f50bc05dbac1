/*
 * Binds an EditCustomScheduleItemViewModel to the custom schedule event dialog: title, location
 * and description fields, start and end date and time labels, an invitees label, an attendees
 * section, a reminder spinner and a submit button. setViewModel registers the model as observed
 * field 0 and marks it dirty. Later property changes reach onFieldChange, which sets one bit of
 * mDirtyFlags per property. executeBindings takes and clears those bits and rewrites only the
 * views whose masks match. Six click listeners carry source ids back into
 * _internalCallbackOnClick, which forwards each tap to a picker dialog, onAddInvitees or onSave on
 * whatever model is current at that moment.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.pelnenix.bearing.R;

/**
 * Implements the click Listener interface so that each OnClickListener built in the constructor
 * calls back into this object, passing the source id it was created with.
 */
public class DialogEditCustomScheduleEventBindingImpl extends DialogEditCustomScheduleEventBinding implements com.pelnenix.bearing.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Lists views that mapBindings finds by their resource id rather than through a binding
     * expression. Each one is stored at the paired index (17 to 29) of the bindings array, which
     * the private constructor then casts and hands to the superclass.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.dialog_my_schedule_custom_event_body, 17);
        sViewsWithIds.put(R.id.my_schedule_start_date_time, 18);
        sViewsWithIds.put(R.id.my_schedule_start_date_arrow, 19);
        sViewsWithIds.put(R.id.my_schedule_start_time_arrow, 20);
        sViewsWithIds.put(R.id.my_schedule_end_date_time, 21);
        sViewsWithIds.put(R.id.my_schedule_end_date_arrow, 22);
        sViewsWithIds.put(R.id.my_schedule_end_time_arrow, 23);
        sViewsWithIds.put(R.id.my_schedule_event_attendees_icon, 24);
        sViewsWithIds.put(R.id.my_schedule_event_add_invitees_subcontainer, 25);
        sViewsWithIds.put(R.id.my_schedule_event_add_invitees_title, 26);
        sViewsWithIds.put(R.id.my_schedule_event_invitees_list, 27);
        sViewsWithIds.put(R.id.my_schedule_event_alert_icon, 28);
        sViewsWithIds.put(R.id.my_schedule_event_reminder_header, 29);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView5;
    /**
     * mboundView5 carries the start-time click listener (source id 2) and mboundView9 carries the
     * end-time listener (source id 4). They are plain RelativeLayouts kept only so listeners can
     * be attached.
     */
    @NonNull
    private final android.widget.RelativeLayout mboundView9;
    // listeners
    private android.text.TextWatcher mOldViewModelDescriptionWatcher;
    /**
     * Hold the watcher installed on each text field by the previous binding pass. They are passed
     * as the "old" argument to setTextChangedListener, so each pass can replace the earlier
     * watcher instead of adding another one.
     */
    private android.text.TextWatcher mOldViewModelLocationWatcher;
    private android.text.TextWatcher mOldViewModelTitleWatcher;

    // OnClickListener
    private final android.view.View.OnClickListener mCallback25;
    /**
     * The field suffixes do not match the source ids. mCallback20 is id 1 (start date), 21 is id 2
     * (start time), 22 is id 3 (end date), 23 is id 4 (end time), 24 is id 5 (add invitees) and 25
     * is id 6 (submit).
     */
    private final android.view.View.OnClickListener mCallback23;
    private final android.view.View.OnClickListener mCallback24;
    private final android.view.View.OnClickListener mCallback21;
    private final android.view.View.OnClickListener mCallback20;
    private final android.view.View.OnClickListener mCallback22;

    /**
     * Starts with every bit set, so hasPendingBindings reports true even before the constructor's
     * invalidateAll narrows the value to 0x800.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public DialogEditCustomScheduleEventBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Requests 30 slots, indices 0 to 29. The largest index used anywhere in this class is 29,
        // the reminder header.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 30, sIncludes, sViewsWithIds));
    }
    private DialogEditCustomScheduleEventBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observed local fields; only the view model is tracked, as field 0
        // in setViewModel and onFieldChange.
        super(bindingComponent, root, 1
            , (android.widget.ScrollView) bindings[17]
            , (com.pelnenix.view.StyledMaterialButton) bindings[16]
            , (android.support.design.widget.TextInputEditText) bindings[11]
            , (android.support.design.widget.TextInputEditText) bindings[2]
            , (android.support.design.widget.TextInputEditText) bindings[1]
            , (com.pelnenix.view.StyledLinearLayout) bindings[0]
            , (com.pelnenix.view.StyledImageView) bindings[22]
            , (android.widget.LinearLayout) bindings[21]
            , (android.widget.RelativeLayout) bindings[7]
            , (com.pelnenix.view.StyledImageView) bindings[23]
            , (com.pelnenix.view.StyledImageView) bindings[14]
            , (android.widget.RelativeLayout) bindings[12]
            , (android.widget.LinearLayout) bindings[25]
            , (com.pelnenix.view.StyledTextView) bindings[26]
            , (com.pelnenix.view.StyledImageView) bindings[28]
            , (com.pelnenix.view.StyledImageView) bindings[24]
            , (com.pelnenix.view.StyledTextView) bindings[8]
            , (com.pelnenix.view.StyledTextView) bindings[10]
            , (com.pelnenix.view.StyledTextView) bindings[13]
            , (android.widget.LinearLayout) bindings[27]
            , (com.pelnenix.view.StyledTextView) bindings[29]
            , (android.widget.Spinner) bindings[15]
            , (com.pelnenix.view.StyledTextView) bindings[4]
            , (android.widget.RelativeLayout) bindings[3]
            , (com.pelnenix.view.StyledTextView) bindings[6]
            , (com.pelnenix.view.StyledImageView) bindings[19]
            , (android.widget.LinearLayout) bindings[18]
            , (com.pelnenix.view.StyledImageView) bindings[20]
            );
        // Clears the tags that mapBindings used to locate these views, leaving the tags free for
        // other uses.
        this.dialogMyScheduleCustomEventButtonSubmit.setTag(null);
        this.dialogMyScheduleEventDescription.setTag(null);
        this.dialogMyScheduleEventLocation.setTag(null);
        this.dialogMyScheduleEventName.setTag(null);
        this.layoutDialogEditCustomScheduleItem.setTag(null);
        // These two layouts are not exposed by the superclass, so they are pulled from the
        // bindings array here.
        this.mboundView5 = (android.widget.RelativeLayout) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView9 = (android.widget.RelativeLayout) bindings[9];
        this.mboundView9.setTag(null);
        this.myScheduleEndDateTimeAggregate.setTag(null);
        this.myScheduleEventAddInvitees.setTag(null);
        this.myScheduleEventAddInviteesSection.setTag(null);
        this.myScheduleEventEndDate.setTag(null);
        this.myScheduleEventEndTime.setTag(null);
        this.myScheduleEventInvitees.setTag(null);
        this.myScheduleEventReminderTime.setTag(null);
        this.myScheduleEventStartDate.setTag(null);
        this.myScheduleEventStartDateLayout.setTag(null);
        this.myScheduleEventStartTime.setTag(null);
        setRootTag(root);
        // listeners
        mCallback25 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 6);
        mCallback23 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 4);
        mCallback24 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 5);
        mCallback21 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 2);
        mCallback20 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 1);
        mCallback22 = new com.pelnenix.bearing.generated.callback.OnClickListener(this, 3);
        // Replaces the all-ones value with 0x800 and schedules the first bind. That first bind
        // attaches the click listeners and reads every property.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x800 is the full-rebind bit. Every mask tested in executeBindings includes it,
                // and it is the only bit that attaches click listeners.
                mDirtyFlags = 0x800L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 52 is the only variable id this binding accepts. Any other id leaves the binding
        // unchanged and returns false.
        if (52 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel ViewModel) {
        // Observes the new model as local field 0, so its property notifications reach
        // onFieldChange with localFieldId 0.
        updateRegistration(0, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x1 is part of every mask in executeBindings, so replacing the model re-reads
            // every property on the next pass.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(52);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeViewModel((com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel) object, fieldId);
        }
        return false;
    }
    /**
     * Maps each property id to one dirty bit: 0 (whole object) to 0x1, 48 to 0x2 (title), 28 to
     * 0x4 (location), 39 to 0x8 (start date), 40 to 0x10 (start time), 12 to 0x20 (end date), 13
     * to 0x40 (end time), 23 to 0x80 (invitees), 35 to 0x100 (reminder adapter), 36 to 0x200
     * (reminder selection) and 31 to 0x400 (button text). Returning true asks for a rebind.
     */
    private boolean onChangeViewModel(com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel ViewModel, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        if (fieldId == 48) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        if (fieldId == 28) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        if (fieldId == 39) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        if (fieldId == 40) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        if (fieldId == 12) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        if (fieldId == 13) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        if (fieldId == 23) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        if (fieldId == 35) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        if (fieldId == 36) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        if (fieldId == 31) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        // Property ids not listed above trigger no rebind. Description, the watchers, the reminder
        // listener and attendee visibility therefore refresh only when the model is replaced or
        // all bindings are invalidated.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshots the flags and clears them under the lock. A change that arrives while this
        // pass runs sets fresh bits and schedules another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String viewModelEndDate = null;
        int viewModelShowAttendeesSectionViewGONEViewVISIBLE = 0;
        java.lang.String viewModelInvitees = null;
        com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;
        java.lang.String viewModelDescription = null;
        java.lang.String viewModelStartDate = null;
        android.text.TextWatcher viewModelDescriptionWatcher = null;
        java.lang.String viewModelButtonText = null;
        java.lang.String viewModelStartTime = null;
        java.lang.String viewModelTitle = null;
        java.lang.String viewModelEndTime = null;
        android.widget.AdapterView.OnItemSelectedListener myScheduleEventReminderTimeAndroidSelectedItemPos = null;
        int viewModelCustomEventReminder1 = 0;
        android.widget.SpinnerAdapter viewModelReminderAdapter = null;
        android.text.TextWatcher viewModelTitleWatcher = null;
        android.text.TextWatcher viewModelLocationWatcher = null;
        java.lang.String viewModelLocation = null;

        // 0xfff covers bits 0x1 through 0x800, so the reads below are skipped entirely when no
        // known bit is set.
        if ((dirtyFlags & 0xfffL) != 0) {


            // Each mask combines 0x800, 0x1 and one property bit. For example, an end-date change
            // sets 0x20; 0x20 & 0x821 is nonzero, so only the end date is re-read and its label
            // rewritten.
            if ((dirtyFlags & 0x821L) != 0) {

                    // read viewModel != null ? viewModel.getEndDate() : null
                    viewModelEndDate = ((viewModel) != null) ? viewModel.getEndDate() : null;
            }
            if ((dirtyFlags & 0x841L) != 0) {

                    // read viewModel != null ? viewModel.getEndTime() : null
                    viewModelEndTime = ((viewModel != null) ? viewModel.getEndTime() : null);
            }
            if ((dirtyFlags & 0x881L) != 0) {

                    // read viewModel != null ? viewModel.getInvitees() : null
                    viewModelInvitees = ((viewModel != null) ? viewModel.getInvitees() : null);
            }
            // Reads isNewScheduleItem only for bits 0x400, 0x800 or 0x1. A null model counts as
            // not new, so the button shows the "save" string.
            if ((dirtyFlags & 0xc01L) != 0) {

                    // read viewModel != null ? viewModel.isNewScheduleItem() : false
                    boolean viewModelIsNewScheduleItem = false;

                    if (viewModel != null) {
                            viewModelIsNewScheduleItem = viewModel.isNewScheduleItem();
                    }
                    if((dirtyFlags & 0xc01L) != 0) {
                        if(viewModelIsNewScheduleItem) {
                                dirtyFlags |= 0x2000L;
                        }
                        else {
                                dirtyFlags |= 0x1000L;
                        }
                    }


                    // read viewModel.isNewScheduleItem() ? @string/universal_create : @string/universal_save
                    viewModelButtonText = ((viewModelIsNewScheduleItem) ? dialogMyScheduleCustomEventButtonSubmit.getResources().getString(R.string.universal_create) : dialogMyScheduleCustomEventButtonSubmit.getResources().getString(R.string.universal_save));
            }
            // Watchers, description, the reminder listener and attendee visibility share mask
            // 0x801. With a null model they stay null, false or empty, and the section below
            // becomes GONE.
            if ((dirtyFlags & 0x801L) != 0) {

                    boolean viewModelShowAttendeesSection = false;


                    if (viewModel != null) {


                            viewModelTitleWatcher = viewModel.getTitleWatcher();
                            myScheduleEventReminderTimeAndroidSelectedItemPos = viewModel.getReminderListener();
                            viewModelDescriptionWatcher = viewModel.getDescriptionWatcher();
                            viewModelShowAttendeesSection = viewModel.showAttendeesSection();
                            viewModelDescription = viewModel.getDescription();
                            viewModelLocationWatcher = viewModel.getLocationWatcher();
                    }


                    if((dirtyFlags & 0x801L) != 0) {
                        if(viewModelShowAttendeesSection) {
                                dirtyFlags |= 0x8000L;
                        }
                        else {
                                dirtyFlags |= 0x4000L;
                        }
                    }


                    // read viewModel.showAttendeesSection() ? View.VISIBLE : View.GONE
                    viewModelShowAttendeesSectionViewGONEViewVISIBLE = (viewModelShowAttendeesSection) ? (android.view.View.VISIBLE) : (android.view.View.GONE);
            }
            if ((dirtyFlags & 0x809L) != 0) {

                    // read viewModel != null ? viewModel.getStartDate() : null
                    viewModelStartDate = ((viewModel) != null) ? viewModel.getStartDate() : null;
            }
            if ((dirtyFlags & 0x803L) != 0) {

                    // read viewModel != null ? viewModel.getTitle() : null
                    viewModelTitle = ((viewModel) != null) ? viewModel.getTitle() : null;
            }
            if ((dirtyFlags & 0x811L) != 0) {

                    // read viewModel != null ? viewModel.getStartTime() : null
                    viewModelStartTime = ((viewModel) != null) ? viewModel.getStartTime() : null;
            }
            if ((dirtyFlags & 0x901L) != 0) {

                    // read viewModel != null ? viewModel.getReminderAdapter() : null
                    viewModelReminderAdapter = ((viewModel) != null) ? viewModel.getReminderAdapter() : null;
            }
            // A null model selects spinner position 0.
            if ((dirtyFlags & 0xa01L) != 0) {

                    // read viewModel != null ? viewModel.getReminderSelection() : 0
                    viewModelCustomEventReminder1 = ((viewModel != null) ? viewModel.getReminderSelection() : 0);
            }
            if ((dirtyFlags & 0x805L) != 0) {

                    // read viewModel != null ? viewModel.getLocation() : null
                    viewModelLocation = ((viewModel) != null) ? viewModel.getLocation() : null;
            }
        }
        // The click listeners do not depend on the model, because each one reads mViewModel when
        // tapped. That is why they are attached only on a full rebind.
        if ((dirtyFlags & 0x800L) != 0) {

            this.dialogMyScheduleCustomEventButtonSubmit.setOnClickListener(mCallback25);
            this.mboundView5.setOnClickListener(mCallback21);
            this.mboundView9.setOnClickListener(mCallback23);
            this.myScheduleEndDateTimeAggregate.setOnClickListener(mCallback22);
            this.myScheduleEventAddInvitees.setOnClickListener(mCallback24);
            this.myScheduleEventStartDateLayout.setOnClickListener(mCallback20);
        }
        if ((dirtyFlags & 0xc01L) != 0) {

            // Rewritten whenever the button-text property changes or the model is replaced,
            // choosing between the create and save strings computed above.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleCustomEventButtonSubmit, viewModelButtonText);
        }
        if ((dirtyFlags & 0x801L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleEventDescription, viewModelDescription);
            // Each text field receives the watcher recorded on the previous pass together with the
            // newly read one. On the first pass the recorded watchers are still null.
            com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventDescription, mOldViewModelDescriptionWatcher, viewModelDescriptionWatcher);
            com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventLocation, mOldViewModelLocationWatcher, viewModelLocationWatcher);
            com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.setTextChangedListener(this.dialogMyScheduleEventName, mOldViewModelTitleWatcher, viewModelTitleWatcher);
            // The attendees section is shown only when showAttendeesSection returns true;
            // otherwise it is set to GONE.
            this.myScheduleEventAddInviteesSection.setVisibility(viewModelShowAttendeesSectionViewGONEViewVISIBLE);
            this.myScheduleEventReminderTime.setOnItemSelectedListener(myScheduleEventReminderTimeAndroidSelectedItemPos);
        }
        if ((dirtyFlags & 0x805L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleEventLocation, viewModelLocation);
        }
        if ((dirtyFlags & 0x803L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.dialogMyScheduleEventName, viewModelTitle);
        }
        if ((dirtyFlags & 0x821L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventEndDate, viewModelEndDate);
        }
        if ((dirtyFlags & 0x841L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventEndTime, viewModelEndTime);
        }
        if ((dirtyFlags & 0x881L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventInvitees, viewModelInvitees);
        }
        // If both adapter and selection are dirty in the same pass, the adapter is set first. The
        // selection position below then indexes into the new adapter.
        if ((dirtyFlags & 0x901L) != 0) {

            this.myScheduleEventReminderTime.setAdapter(viewModelReminderAdapter);
        }
        if ((dirtyFlags & 0xa01L) != 0) {

            this.myScheduleEventReminderTime.setSelection(viewModelCustomEventReminder1);
        }
        if ((dirtyFlags & 0x809L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventStartDate, viewModelStartDate);
        }
        if ((dirtyFlags & 0x811L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.myScheduleEventStartTime, viewModelStartTime);
        }
        // The recorded watchers are updated under the same mask that installed them, so they
        // always match what the three text fields currently hold.
        if ((dirtyFlags & 0x801L) != 0) {
            // remember the current watchers so they can be swapped out on the next rebind
            mOldViewModelDescriptionWatcher = viewModelDescriptionWatcher;
            mOldViewModelLocationWatcher = viewModelLocationWatcher;
            mOldViewModelTitleWatcher = viewModelTitleWatcher;
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // localize variables for thread safety
        // viewModel != null
        boolean viewModelJavaLangObjectNull = false;
        // viewModelDate
        java.util.Date viewModelDate = null;
        // viewModel
        com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel viewModel = mViewModel;



        switch(sourceId) {
            // Ids 1 and 2 open the date and time pickers for the start, both seeded with
            // getStartDateTime. Ids 3 and 4 do the same for the end with getEndDateTime. The
            // tapped view is passed along with the date.
            case 1: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModelDate = viewModel.getStartDateTime();

                    viewModel.showDatePickerDialog(com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.ScheduleDate.DATE_START, viewModelDate, callbackArg_0);
                }
                break;
            }
            case 2: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModelDate = viewModel.getStartDateTime();

                    viewModel.showTimePickerDialog(com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.ScheduleDate.DATE_START, viewModelDate, callbackArg_0);
                }
                break;
            }
            case 3: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModelDate = viewModel.getEndDateTime();

                    viewModel.showDatePickerDialog(com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.ScheduleDate.DATE_END, viewModelDate, callbackArg_0);
                }
                break;
            }
            case 4: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {



                    viewModelDate = viewModel.getEndDateTime();

                    viewModel.showTimePickerDialog(com.pelnenix.bearing.client.eventguide.myschedule.fragment.EditCustomScheduleItemViewModel.ScheduleDate.DATE_END, viewModelDate, callbackArg_0);
                }
                break;
            }
            case 5: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    // Id 5 comes from the add-invitees view.
                    viewModel.onAddInvitees();
                }
                break;
            }
            case 6: {
                // viewModel != null
                viewModelJavaLangObjectNull = (viewModel) != (null);
                if (viewModelJavaLangObjectNull) {


                    // Id 6 comes from the submit button, whose label reads create or save
                    // depending on isNewScheduleItem.
                    viewModel.onSave();
                }
                break;
            }
        }
    }
}
