/*
 * Tints every compound drawable of a button according to a checked flag that it stores as the
 * view's selected state. When checked, the drawables get the checked color; when unchecked, they
 * get the unchecked color, or no filter at all if the first styleable attribute is true. The
 * constructor sets default color resources and the SRC_ATOP mode. Nothing is tinted until
 * setCheckedState or refreshThemeValues runs.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.pelnenix.bearing.R;

/**
 * A basic button that has two checked states.
 * The compound drawables are tinted with the checked or unchecked color depending on the state.
 */
public class StyledCustomToggleButton extends Button implements IThemeable {

    /**
     * Both fields hold color resource ids, not ARGB values. They are resolved with getColor each
     * time a filter is applied.
     */
    int checkedColor;
    int uncheckedColor;
    private boolean ignoreUncheckedColor;
    private PorterDuff.Mode porterDuffMode;

    public StyledCustomToggleButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray specialAttributes = context.getTheme().obtainStyledAttributes(
                attributeSet, R.styleable.StyledCustomToggleButton, 0, 0);
        // Index 0 of the StyledCustomToggleButton styleable. The value is false when the attribute
        // is absent from the XML.
        ignoreUncheckedColor = specialAttributes.getBoolean(0, false);
        setCheckedColor(R.color.list_section_header_base);
        setUncheckedColor(R.color.cc_dark_grey);
        porterDuffMode = PorterDuff.Mode.SRC_ATOP;
        setTextColor(getResources().getColor(R.color.cc_medium_dark_grey));
    }

    public void setCheckedState(boolean state) {
        setSelected(state);
        final Drawable[] compoundDrawables = this.getCompoundDrawables();
        for(Drawable d : compoundDrawables) {
            if(d != null) {
                if(state) {
                    // SRC_ATOP paints the color only where the drawable already has pixels, so the
                    // icon keeps its shape and transparency.
                    d.setColorFilter(getResources().getColor(checkedColor), porterDuffMode);
                } else {
                    if(ignoreUncheckedColor) {
                        // Removing the filter shows unchecked drawables in their own colors
                        // instead of a tint.
                        d.setColorFilter(null);
                    } else {
                        d.setColorFilter(getResources().getColor(uncheckedColor), porterDuffMode);
                    }
                }
            }
        }
    }

    /**
     * Both setters only store the resource id. A new color shows up only after the next
     * setCheckedState or refreshThemeValues call.
     */
    public void setCheckedColor(int checkedColor) {
        this.checkedColor = checkedColor;
    }

    public void setUncheckedColor(int uncheckedColor) {
        this.uncheckedColor = uncheckedColor;
    }

    @Override
    public void refreshThemeValues() {
        // Reuses the selected flag that setCheckedState sets, so the current checked or unchecked
        // tint is applied again.
        setCheckedState(this.isSelected());
    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }

    @Override
    public void setThemedImage(Drawable drawable) {
        // Nothing to do here
    }

}
