package com.pelnenix.util;

import android.graphics.Color;

/**
 * Color helpers on packed ARGB ints.
 */
public class RGBColor {

    private static final float DARKEN_FACTOR = 0.8f;

    /**
     * Parses a color given as hex ("#RRGGBB", "RRGGBB", "#AARRGGBB", "#RGB") or as "r,g,b" (0-255).
     * An unreadable string gives {@link Color#TRANSPARENT}.
     */
    public static int colorFromString(String colorString) {
        if (colorString == null) {
            return Color.TRANSPARENT;
        }
        String value = colorString.trim();
        try {
            if (value.contains(",")) {
                String[] parts = value.replaceAll("[^0-9,]", "").split(",");
                return Color.rgb(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            }
            if (value.startsWith("#")) {
                value = value.substring(1);
            }
            if (value.length() == 3) {
                value = "" + value.charAt(0) + value.charAt(0) + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2);
            }
            return Color.parseColor("#" + value);
        } catch (RuntimeException e) {
            CCLogger.warn(RGBColor.class, "colorFromString", "Unreadable color: " + colorString);
            return Color.TRANSPARENT;
        }
    }

    /** The color made darker (each channel scaled down), alpha kept. */
    public static int darken(int color) {
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * DARKEN_FACTOR),
                (int) (Color.green(color) * DARKEN_FACTOR),
                (int) (Color.blue(color) * DARKEN_FACTOR));
    }

    /** The color with its alpha scaled by the factor (0..1). */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
