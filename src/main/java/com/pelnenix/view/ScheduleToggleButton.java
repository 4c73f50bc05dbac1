/*
 * Draws a toggle as a base image with a checkmark over it, inflated into this FrameLayout.
 * setState stores on/off as the base view's selected flag, which isSelected reports back. When on,
 * it retints the base and shows the checkmark, animated when the change comes from the user and
 * static otherwise; when off it hides the checkmark.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pelnenix.bearing.R;

public class ScheduleToggleButton extends FrameLayout {
    private StyledImageView base;
    private StyledImageView checkmark;

    public ScheduleToggleButton(Context context)
    {
        super(context);

        init();
    }

    public ScheduleToggleButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ScheduleToggleButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        init();
    }

    private void init()
    {
        inflate(getContext(), R.layout.schedule_toggle_button, this);
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        base = (StyledImageView) findViewById(R.id.toggle_base);
        checkmark = (StyledImageView) findViewById(R.id.toggle_checkmark);
    }

    public void setState(boolean isOn)
    {
        setState(isOn, false);
    }

    public void setState(boolean isOn, boolean fromUser)
    {
        // Returns without change if the inflated layout did not supply both views.
        if (base == null || checkmark == null)
            return;
        // Tint is cleared first so that switching off leaves no on-state tint behind.
        base.clearTintAndColorFilter();
        base.setSelected(isOn);
        if (isOn)
        {
            base.setTint(R.color.list_section_header_base);
            base.setTintTarget(R.color.schedule_remove_from_schedule_base);
            base.refreshThemeValues();
            if (fromUser)
            {
                checkmark.setImageResource(R.drawable.cc_animated_checkmark);
                // The animated drawable must implement Animatable, or this cast throws.
                Animatable animatable = (Animatable) checkmark.getDrawable();
                animatable.start();
            }
            else
            {
                checkmark.setImageResource(R.drawable.cc_checkmark);
            }
            checkmark.setVisibility(VISIBLE);
        }
        else
        {
            checkmark.setVisibility(GONE);
        }
    }

    public void setImageResource(int res)
    {
        base.setImageResource(res);
    }

    @Override
    public boolean isSelected()
    {
        return base.isSelected();
    }
}
