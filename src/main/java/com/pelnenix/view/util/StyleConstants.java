package com.pelnenix.view.util;

/**
 * Keys of the style values a styled view reads from its attributes (see
 * {@link StyleManager#initializeStyle}); each maps to the resource the attribute names.
 */
public final class StyleConstants {
    public static final int BACKGROUND = 0;
    public static final int TEXT_COLOR = 1;
    public static final int TINT_COLOR = 2;
    public static final int LINK_COLOR = 3;
    public static final int HINT_COLOR = 4;
    public static final int DIVIDER_COLOR = 5;
    public static final int DISABLED_TEXT_COLOR = 6;
    public static final int TAB_INDICATOR_COLOR = 7;
    public static final int IMAGE_KEY = 8;
    public static final int STATE_SELECTED = 9;
    public static final int STATE_UNSELECTED = 10;
    public static final int DRAWABLE_LEFT = 11;
    public static final int DRAWABLE_TOP = 12;
    public static final int DRAWABLE_RIGHT = 13;
    public static final int DRAWABLE_BOTTOM = 14;
    public static final int DRAWABLE_CURSOR = 15;
    public static final int DRAWABLE_BACKGROUND = 16;
    public static final int DRAWABLE_PROGRESS = 17;
    public static final int DRAWABLE_AVERAGE_PROGRESS = 18;

    private StyleConstants() {
    }
}
