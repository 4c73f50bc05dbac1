/*
 * Themes an AppCompat button's background tint, text colors and optional flat tint from style
 * values. The constructor does nothing further in the layout editor. Otherwise it maps index 0 to
 * BACKGROUND, 2 to TEXT_COLOR, 1 to DISABLED_TEXT_COLOR and 3 to TINT_COLOR, then refreshes
 * immediately. onFinishInflate refreshes again. Inside refreshThemeValues, TINT_COLOR is applied
 * after BACKGROUND, so when both exist the single tint replaces the pressed, focused and disabled
 * list.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * Extends the AppCompatButton so that we have styling available to the button, and allow support on older devices.
 *
 */
public class StyledMaterialButton extends AppCompatButton implements IThemeable{
    protected SparseArray<Integer> styleValues;

    public StyledMaterialButton(Context context, AttributeSet attributes) {
        super(context, attributes);

        if(isInEditMode()) {
            return;
        }

        SparseArray<Integer> styleKeys = new SparseArray<>();
        styleKeys.put(0, StyleConstants.BACKGROUND);
        styleKeys.put(2, StyleConstants.TEXT_COLOR);
        styleKeys.put(1, StyleConstants.DISABLED_TEXT_COLOR);
        styleKeys.put(3, StyleConstants.TINT_COLOR);

        styleValues = StyleManager.initializeStyle(this.getContext(),
                context.obtainStyledAttributes(attributes, R.styleable.StyledMaterialButton),
                this,
                styleKeys);

        refreshThemeValues();
    }

    /**
     * Sets the background tint on the button: darkened when pressed, grey when disabled.
     *
     * @param color The color resource
     */
    public void setStyledBackgroundColor(int color) {
        // The argument is a color resource id. The pressed shade is derived from it with
        // RGBColor.darken.
        int backgroundColor = getResources().getColor(color);
        int pressedColor = RGBColor.darken(backgroundColor);
        int disabledColor = getResources().getColor(R.color.cc_medium_grey);

        // ColorStateList uses the first state set that matches, so order matters. A pressed button
        // gets the dark shade, a focused one the base color even if disabled, and a disabled
        // unfocused one grey. The empty set catches everything else with the base color.
        ColorStateList colors = new ColorStateList(
                new int[][]{
                        new int[]{ android.R.attr.state_pressed },
                        new int[]{ android.R.attr.state_focused },
                        new int[]{ -android.R.attr.state_enabled },
                        new int[]{ }
                },
                new int[] { pressedColor, backgroundColor, disabledColor, backgroundColor }
        );
        setSupportBackgroundTintList(colors);
    }

    /**
     * Recolors the start-side compound drawable, which is the left one in left-to-right layouts.
     * SRC_IN keeps the icon's shape and replaces its color with the given color resource. Nothing
     * happens if there is no start drawable.
     */
    public void setStyledDrawableStart(int color) {
        // create a color filter
        Drawable compoundDrawable = getCompoundDrawablesRelative()[0];
        if(compoundDrawable != null) {
            compoundDrawable.setColorFilter(getResources().getColor(color), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // styleValues stays null when the constructor returned early in edit mode, so this guard
        // also covers that case.
        if(this.isInEditMode() || styleValues == null) {
            return;
        }


        if (styleValues.get(StyleConstants.BACKGROUND) != null) {
            setStyledBackgroundColor(styleValues.get(StyleConstants.BACKGROUND));
        }

        if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            // Disabled text falls back to a medium-light grey unless DISABLED_TEXT_COLOR is
            // styled.
            int disabledTextColor = getResources().getColor(R.color.cc_medium_light_grey);
            if(styleValues.get(StyleConstants.DISABLED_TEXT_COLOR) != null) {
                disabledTextColor = getResources().getColor(styleValues.get(StyleConstants.DISABLED_TEXT_COLOR));
            }
            // Disabled is listed first, and the empty set gives the normal text color in every
            // enabled state.
            ColorStateList colors = new ColorStateList(
                    new int[][]{
                            new int[]{ -android.R.attr.state_enabled },
                            new int[]{ }
                    },
                    new int[] { disabledTextColor,  getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR)) }
            );
            setTextColor(colors);

        }

        if (styleValues.get(StyleConstants.TINT_COLOR) != null) {
            int tintColor = getResources().getColor(styleValues.get(StyleConstants.TINT_COLOR));

            // A single empty state set gives one color for all states, so the pressed darkening
            // and the disabled grey set above are lost.
            ColorStateList colors = new ColorStateList(
                    new int[][]{ new int[]{ } },
                    new int[] { tintColor }
            );
            setSupportBackgroundTintList(colors);
        }

        // Forces a redraw so the new tint lists and colors show at once.
        invalidate();
    }

    /**
     * Both themed-image hooks are empty, so StyleManager image keys have no effect on this button.
     */
    @Override
    public void setThemedImage(Drawable themedImage) {
        // Not implemented
    }

    @Override
    public Drawable getThemedImage() {
        // Not implemented
        return null;
    }

}
