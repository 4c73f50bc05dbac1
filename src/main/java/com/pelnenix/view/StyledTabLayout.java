/*
 * Themes a design-library TabLayout: its background color, its tab text colors and the color of
 * the selected-tab indicator. The constructor sets the elevation, lets StyleManager resolve the
 * attribute indices into styleValues, and then applies them at once through refreshThemeValues.
 * Each color is applied only when its key is present.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.util.RGBColor;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledTabLayout extends TabLayout implements IThemeable {

    protected SparseArray<Integer> styleValues;

    public StyledTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // In the layout preview the constructor stops before theming, so styleValues stays null
        // and refreshThemeValues returns early as well.
        if (isInEditMode()) {
            return;
        }

        // Keys are attribute indices within R.styleable.StyledTabLayout
        SparseArray<Integer> elements = new SparseArray<>();
        elements.put(0, StyleConstants.BACKGROUND);
        elements.put(2, StyleConstants.TEXT_COLOR);
        elements.put(1, StyleConstants.TAB_INDICATOR_COLOR);

        // The elevation comes from the app_bar_elevation dimension, resolved to pixels.
        setElevation(getResources().getDimension(R.dimen.app_bar_elevation));

        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs,
                R.styleable.StyledTabLayout), this, elements);

        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        if (isInEditMode() || styleValues == null) {
            return;
        }

        if (styleValues.get(StyleConstants.BACKGROUND) != null) {
            setBackgroundColor(getResources().getColor(styleValues.get(
                    StyleConstants.BACKGROUND)));
        }

        if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            int themedColor = getResources().getColor(styleValues.get(
                    StyleConstants.TEXT_COLOR));
            // The selected tab color should be 100% alpha
            int selectedTextColor = themedColor;
            // The unselected tabs colors should have restricted alpha
            float alphaAmount = 0.7f;
            // Calculate the new text colors based off the alpha amount
            int unSelectedTextColor = RGBColor.adjustAlpha(themedColor, alphaAmount);

            // setTabTextColors takes the normal color first and the selected color second. The
            // selected tab gets the themed color unchanged; the others get the result of
            // RGBColor.adjustAlpha with 0.7.
            setTabTextColors(unSelectedTextColor, selectedTextColor);
        }

        // The indicator gets its own key, so its color can differ from the text color.
        if (styleValues.get(StyleConstants.TAB_INDICATOR_COLOR) != null) {
            setSelectedTabIndicatorColor(getResources().getColor(styleValues.get(
                    StyleConstants.TAB_INDICATOR_COLOR)));
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        // This class does nothing with a drawable.
    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }
}
