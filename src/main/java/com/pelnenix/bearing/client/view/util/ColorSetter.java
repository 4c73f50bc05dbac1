package com.pelnenix.bearing.client.view.util;

import android.graphics.Color;

/**
 * The colours of the navigation items. Icons and labels are drawn on the themed navigation
 * background, so they are white.
 */
public class ColorSetter {

    private final int iconLabelColor = Color.WHITE;

    public int getIconLabelColor() {
        return iconLabelColor;
    }
}
