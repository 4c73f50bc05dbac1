/*
 * Inflates the event_countdown_unit layout through DataBindingUtil and checks that the binding's
 * value and label reach their two text views.
 */
package com.pelnenix.bearing.databinding;

import static org.junit.Assert.assertEquals;

import android.databinding.DataBindingUtil;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.pelnenix.bearing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A generated binding, inflated from its layout through DataBindingUtil and DataBinderMapperImpl, binds its values. */
@RunWith(RobolectricTestRunner.class)
public class GeneratedBindingTest {

    @Test
    public void countdownUnitShowsItsValueAndLabel() {
        // The ContextThemeWrapper gives the inflater AppTheme, so theme attributes used by the
        // layout resolve against it.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        EventCountdownUnitBinding binding = DataBindingUtil.inflate(inflater, R.layout.event_countdown_unit, null, false);

        binding.setValue("12");
        binding.setLabel("days");
        // The setters only schedule the bind, and executePendingBindings applies it at once.
        // Without it the text views could still hold their old text when read.
        binding.executePendingBindings();

        assertEquals("12", binding.countdownUnitValue.getText().toString());
        assertEquals("days", binding.countdownUnitLabel.getText().toString());
    }
}
