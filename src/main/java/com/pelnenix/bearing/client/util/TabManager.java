/*
 * Restyles each tab of a TabWidget from two colours given at construction. theme sets the bar
 * background and hides the widget's own strip. It then gives every tab title a colour list, full
 * title colour when selected and faded otherwise. Each tab also gets a fresh state-list background
 * from createTabBackground, which draws a title-coloured bar along the bottom of the selected tab.
 */
package com.pelnenix.bearing.client.util;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelnenix.view.util.StyleManager;

/**
 * Colours the tabs of a tab host like the action bar: the bar's background, the title colour for the
 * tab texts, and a stripe of the title colour under the selected tab.
 */
public class TabManager {

    /**
     * Height of the selected tab's bottom bar; at a density of 2.0 it comes to 6 pixels.
     */
    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final float UNSELECTED_TEXT_ALPHA = 0.7f;

    private final int backgroundColor;
    private final int themeColor;
    private final Resources resources;

    public TabManager(int backgroundColor, int themeColor, Resources resources) {
        this.backgroundColor = backgroundColor;
        this.themeColor = themeColor;
        this.resources = resources;
    }

    public void theme(TabWidget tabWidget) {
        tabWidget.setBackgroundColor(backgroundColor);
        // Turns off the widget's own strip drawing, so only the drawn indicator marks the
        // selection.
        tabWidget.setStripEnabled(false);
        // The selected state goes first because a colour state list takes the first matching
        // entry, and the empty set matches every state.
        ColorStateList textColors = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{themeColor, StyleManager.applyAlpha(themeColor, UNSELECTED_TEXT_ALPHA)});

        for (int i = 0; i < tabWidget.getTabCount(); i++) {
            View tab = tabWidget.getChildTabViewAt(i);
            // Each tab gets its own drawable, since a drawable follows the state of the one view
            // it is drawn in.
            tab.setBackground(createTabBackground());
            TextView title = (TextView) tab.findViewById(android.R.id.title);
            // Titles are looked up by the framework id; a tab view without one keeps its text
            // colour.
            if (title != null) {
                title.setTextColor(textColors);
            }
        }
    }

    private Drawable createTabBackground() {
        int indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDICATOR_HEIGHT_DP,
                resources.getDisplayMetrics());
        LayerDrawable selected = new LayerDrawable(new Drawable[]{
                new ColorDrawable(backgroundColor), new ColorDrawable(themeColor)});
        // Layer 1, in the title colour, is cut to the indicator height and pinned to the bottom,
        // so it covers only the bottom edge of the background layer.
        selected.setLayerHeight(1, indicatorHeight);
        selected.setLayerGravity(1, Gravity.BOTTOM);

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_selected}, selected);
        // Added last, since this entry matches any state and would otherwise hide the selected
        // one.
        background.addState(new int[]{}, new ColorDrawable(backgroundColor));
        return background;
    }
}
