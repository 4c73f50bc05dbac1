/*
 * Binds a countdown view model to a constraint layout that includes four copies of the countdown
 * unit layout, one each for days, hours, minutes and seconds, plus one text view. Setting the view
 * model registers it for change callbacks, and onFieldChange turns each callback into a bit in
 * mDirtyFlags. requestRebind later runs executeBindings, which takes and clears those bits under
 * the object lock and re-reads only the view-model getters whose masks match. It then pushes the
 * strings into the unit bindings' setValue and setLabel and flushes each unit binding.
 * invalidateAll and hasPendingBindings cover this binding and the four units together.
 */
package com.pelnenix.bearing.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.pelnenix.bearing.R;

@SuppressWarnings("unchecked")
public class EventCountdownLayoutBindingImpl extends EventCountdownLayoutBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Six slots: the root layout at 0, the four included unit layouts at 1 to 4, and the text
        // view found by id at 5; mapBindings fills an array of this size.
        sIncludes = new ViewDataBinding.IncludedLayouts(6);
        // All four includes hang off slot 0 and reuse the same unit layout, so they are told apart
        // only by their binding indices 1 to 4.
        sIncludes.setIncludes(0,
            new String[] {"event_countdown_unit", "event_countdown_unit", "event_countdown_unit", "event_countdown_unit"},
            new int[] {1, 2, 3, 4},
            new int[] {R.layout.event_countdown_unit, R.layout.event_countdown_unit,
                R.layout.event_countdown_unit, R.layout.event_countdown_unit});
        sViewsWithIds = new android.util.SparseIntArray();
        // Views located by id rather than by tag; countdown_starting_in lands in slot 5.
        sViewsWithIds.put(R.id.countdown_starting_in, 5);
    }

    public EventCountdownLayoutBindingImpl(@NonNull android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the inflated tree and returns the six-element array that the private
        // constructor unpacks.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private EventCountdownLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 5 is the local field count, matching localFieldId 0 to 4 in onFieldChange; each cast
        // depends on the slot layout set up in the static block.
        super(bindingComponent, root, 5
            , (com.pelnenix.bearing.databinding.EventCountdownUnitBinding) bindings[1]
            , (com.pelnenix.bearing.databinding.EventCountdownUnitBinding) bindings[2]
            , (com.pelnenix.bearing.databinding.EventCountdownUnitBinding) bindings[3]
            , (com.pelnenix.bearing.databinding.EventCountdownUnitBinding) bindings[4]
            , (com.pelnenix.view.StyledTextView) bindings[5]
            , (com.pelnenix.view.StyledConstraintLayout) bindings[0]
            );
        // Clears the tag on the root layout that was used for view lookup, now that the view is
        // held in a field.
        this.eventCountdownLayout.setTag(null);
        setRootTag(root);
        // Schedules the first bind; until this call mDirtyFlags still holds all ones from its
        // initializer.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment, not OR: pending bits are replaced by flag 13 alone, and every mask
                // in executeBindings includes 0x2000, so all eight strings are re-read anyway.
                mDirtyFlags = 0x2000L;
        }
        // The included unit bindings are invalidated too, so a full refresh also redraws their
        // text views.
        countdownDays.invalidateAll();
        countdownHours.invalidateAll();
        countdownMinutes.invalidateAll();
        countdownSeconds.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Own bits are checked first; the four unit bindings are then asked in order, and the
            // first true ends the scan.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (countdownDays.hasPendingBindings()) {
            return true;
        }
        if (countdownHours.hasPendingBindings()) {
            return true;
        }
        if (countdownMinutes.hasPendingBindings()) {
            return true;
        }
        if (countdownSeconds.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 52 is the id setViewModel notifies with; any other id changes nothing and returns false,
        // and a non-CountdownViewModel object for id 52 throws ClassCastException.
        if (52 == variableId) {
            setViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel ViewModel) {
        // Registers the new model as local field 4 before storing it, so its later property
        // callbacks reach onFieldChange case 4.
        updateRegistration(4, ViewModel);
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Flag 4 marks the whole model as changed; every property mask in executeBindings
            // contains 0x10, so all eight getters run again on the next pass.
            mDirtyFlags |= 0x10L;
        }
        // Notifies listeners of this binding that its viewModel variable changed, then schedules
        // executeBindings instead of running it now.
        notifyPropertyChanged(52);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field ids: 0 days, 1 seconds, 2 hours, 3 minutes, 4 view model; an unknown id
        // returns false and sets no flag.
        switch (localFieldId) {
            case 0 :
                return onChangeCountdownDays((com.pelnenix.bearing.databinding.EventCountdownUnitBinding) object, fieldId);
            case 1 :
                return onChangeCountdownSeconds((com.pelnenix.bearing.databinding.EventCountdownUnitBinding) object, fieldId);
            case 2 :
                return onChangeCountdownHours((com.pelnenix.bearing.databinding.EventCountdownUnitBinding) object, fieldId);
            case 3 :
                return onChangeCountdownMinutes((com.pelnenix.bearing.databinding.EventCountdownUnitBinding) object, fieldId);
            case 4 :
                return onChangeViewModel((com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeCountdownDays(com.pelnenix.bearing.databinding.EventCountdownUnitBinding CountdownDays, int fieldId) {
        // Only fieldId 0 of the days unit is recorded; flag 0x1 lies outside the 0x3ff0 mask, so
        // it re-reads nothing and only leads to the units being flushed again.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCountdownSeconds(com.pelnenix.bearing.databinding.EventCountdownUnitBinding CountdownSeconds, int fieldId) {
        // Same pattern as days, setting flag 1 for the seconds unit.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCountdownHours(com.pelnenix.bearing.databinding.EventCountdownUnitBinding CountdownHours, int fieldId) {
        // Same pattern, setting flag 2 for the hours unit.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeCountdownMinutes(com.pelnenix.bearing.databinding.EventCountdownUnitBinding CountdownMinutes, int fieldId) {
        // Same pattern, setting flag 3 for the minutes unit.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    // maps the view model's property ids to the dirty flags listed below
    private boolean onChangeViewModel(com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel ViewModel, int fieldId) {
        // fieldId 0 sets the same whole-model flag 4 that setViewModel sets.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 10) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 11) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 16) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 17) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == 29) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == 30) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        else if (fieldId == 37) {
            // Example: fieldId 37 sets 0x800, and of the masks in executeBindings only 0x2810
            // contains it, so only getSeconds is called and only the seconds value is pushed.
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        else if (fieldId == 38) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        // Any other property id of the model sets no flag and triggers no rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are read and cleared under the lock, so a change arriving while the bindings
        // run sets fresh bits for a later pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Each string stays null unless its getter runs, so with a null view model every unit
        // receives null for both value and label.
        java.lang.String minutesLabelJavaLangStringNull = null;
        java.lang.String minutesJavaLangStringNull = null;
        java.lang.String daysLabelJavaLangStringNull = null;
        java.lang.String hoursLabelJavaLangStringNull = null;
        java.lang.String daysJavaLangStringNull = null;
        java.lang.String hoursJavaLangStringNull = null;
        java.lang.String secondsLabelJavaLangStringNull = null;
        java.lang.String secondsJavaLangStringNull = null;
        com.pelnenix.bearing.client.eventguide.guide.viewmodel.CountdownViewModel viewModel = mViewModel;

        // 0x3ff0 covers flags 4 to 13 (the model, its eight properties and a full invalidate);
        // unit-only flags 0 to 3 skip all reads.
        if ((dirtyFlags & 0x3ff0L) != 0) {

            // Each mask is flag 13 plus flag 4 plus one property flag: 0x2410 = 0x2000 | 0x400 |
            // 0x10 for minutesLabel.
            if ((dirtyFlags & 0x2410L) != 0) {
                if (viewModel != null) {
                    // read viewModel.minutesLabel
                    minutesLabelJavaLangStringNull = viewModel.getMinutesLabel();
                }
            }

            if ((dirtyFlags & 0x2210L) != 0) {
                if (viewModel != null) {
                    // read viewModel.minutes
                    minutesJavaLangStringNull = viewModel.getMinutes();
                }
            }

            if ((dirtyFlags & 0x2050L) != 0) {
                if (viewModel != null) {
                    // read viewModel.daysLabel
                    daysLabelJavaLangStringNull = viewModel.getDaysLabel();
                }
            }

            if ((dirtyFlags & 0x2110L) != 0) {
                if (viewModel != null) {
                    // read viewModel.hoursLabel
                    hoursLabelJavaLangStringNull = viewModel.getHoursLabel();
                }
            }

            if ((dirtyFlags & 0x2030L) != 0) {
                if (viewModel != null) {
                    // read viewModel.days
                    daysJavaLangStringNull = viewModel.getDays();
                }
            }

            if ((dirtyFlags & 0x2090L) != 0) {
                if (viewModel != null) {
                    // read viewModel.hours
                    hoursJavaLangStringNull = viewModel.getHours();
                }
            }

            if ((dirtyFlags & 0x3010L) != 0) {
                if (viewModel != null) {
                    // read viewModel.secondsLabel
                    secondsLabelJavaLangStringNull = viewModel.getSecondsLabel();
                }
            }

            if ((dirtyFlags & 0x2810L) != 0) {
                if (viewModel != null) {
                    // read viewModel.seconds
                    secondsJavaLangStringNull = viewModel.getSeconds();
                }
            }
        }
        // Writes reuse the read masks, so a unit setter runs only when its string was just fetched
        // in this pass.
        if ((dirtyFlags & 0x2030L) != 0) {
            this.countdownDays.setValue(daysJavaLangStringNull);
        }
        if ((dirtyFlags & 0x2050L) != 0) {
            this.countdownDays.setLabel(daysLabelJavaLangStringNull);
        }
        if ((dirtyFlags & 0x2090L) != 0) {
            this.countdownHours.setValue(hoursJavaLangStringNull);
        }
        if ((dirtyFlags & 0x2110L) != 0) {
            this.countdownHours.setLabel(hoursLabelJavaLangStringNull);
        }
        if ((dirtyFlags & 0x2210L) != 0) {
            this.countdownMinutes.setValue(minutesJavaLangStringNull);
        }
        if ((dirtyFlags & 0x2410L) != 0) {
            this.countdownMinutes.setLabel(minutesLabelJavaLangStringNull);
        }
        if ((dirtyFlags & 0x2810L) != 0) {
            this.countdownSeconds.setValue(secondsJavaLangStringNull);
        }
        if ((dirtyFlags & 0x3010L) != 0) {
            this.countdownSeconds.setLabel(secondsLabelJavaLangStringNull);
        }
        // Runs the units' pending bindings now, so their text views change in the same pass as the
        // values just set.
        executeBindingsOn(countdownDays);
        executeBindingsOn(countdownHours);
        executeBindingsOn(countdownMinutes);
        executeBindingsOn(countdownSeconds);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): countdownDays
        flag 1 (0x2L): countdownSeconds
        flag 2 (0x4L): countdownHours
        flag 3 (0x8L): countdownMinutes
        flag 4 (0x10L): viewModel
        flag 5 (0x20L): viewModel.days
        flag 6 (0x40L): viewModel.daysLabel
        flag 7 (0x80L): viewModel.hours
        flag 8 (0x100L): viewModel.hoursLabel
        flag 9 (0x200L): viewModel.minutes
        flag 10 (0x400L): viewModel.minutesLabel
        flag 11 (0x800L): viewModel.seconds
        flag 12 (0x1000L): viewModel.secondsLabel
        flag 13 (0x2000L): null
    flag mapping end*/
}
