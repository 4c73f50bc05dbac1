package com.pelnenix.view;

import android.graphics.drawable.Drawable;

/**
 * A view whose colours and images come from the (event or app) theme. {@link com.pelnenix.view.util.StyleManager}
 * asks it to refresh when the theme changes, and hands it the themed image once that is loaded.
 */
public interface IThemeable {

    /** Applies the current theme values to the view. */
    void refreshThemeValues();

    void setThemedImage(Drawable image);

    Drawable getThemedImage();
}
