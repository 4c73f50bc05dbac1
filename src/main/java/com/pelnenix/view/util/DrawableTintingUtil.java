package com.pelnenix.view.util;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;

/**
 * Utility class for applying color filtering and tinting to Drawables.
 */
public class DrawableTintingUtil {
    /**
     * Neutral source color that tintable images are expected to be drawn in. Both tinting paths
     * map from this value.
     */
    public static int MIDDLE_GRAY = Color.parseColor("#838383");

    /**
     * Filter a {@link Drawable} of a specified color to a desired color.
     *
     * @param drawable {@link Drawable}want be filtered.
     * @param currentColor Filter to get the drawable's color.
     * @param newColor Filter to change the drawable's color to.
     */
    public static void tintDrawable(Drawable drawable, @ColorInt int currentColor, @ColorInt int newColor) {
        if(drawable == null) {
            return;
        }

        // setColorFilter replaces any filter already on the drawable, so calling this again does
        // not stack tints.
        ColorMatrix newColorMatrix = generateColorMatrix(currentColor, newColor);
        drawable.setColorFilter(new ColorMatrixColorFilter(newColorMatrix));

    }

    /**
     * Generates a {@link ColorMatrix} for use in transforming color spaces.
     *
     * @param oldColor The old color space, ie light gray
     * @param newColor The new color space, ie blue
     * @return The generated ColorMatrix object
     */
    public static ColorMatrix generateColorMatrix(@ColorInt int oldColor, @ColorInt int newColor) {
        int newRed = Color.red(newColor);
        int newGreen = Color.green(newColor);
        int newBlue = Color.blue(newColor);

        int oldRed = Color.red(oldColor);
        int oldGreen = Color.green(oldColor);
        int oldBlue = Color.blue(oldColor);

        float[] redMatrix = new float[] {
                //R
                getColorChannelRatio(oldRed, newRed),
                //G
                0f,
                //B
                0f,
                //A
                0,
                //Translate
                getColorChannelOffset(oldRed, newRed)
        };

        float[] greenMatrix = new float[] {
                //R
                0f,
                //G
                getColorChannelRatio(oldGreen, newGreen),
                //B
                0f,
                //A
                0,
                //Translate
                getColorChannelOffset(oldGreen, newGreen)
        };

        float[] blueMatrix = new float[] {
                //R
                0f,
                //G
                0f,
                //B
                getColorChannelRatio(oldBlue, newBlue),
                //A
                0,
                //Translate
                getColorChannelOffset(oldBlue, newBlue)
        };

        float[] alphaMatrix = new float[] {
                //R
                0f,
                //G
                0f,
                //B
                0f,
                //A
                1f,
                //Translate
                0f
        };

        // The layout is row-major with four rows of five values (R, G, B, A multipliers, then
        // translate), which is the order ColorMatrix expects.
        float[] matrix = new float[20];
        System.arraycopy(redMatrix, 0, matrix, 0, redMatrix.length);
        System.arraycopy(greenMatrix, 0, matrix, redMatrix.length, greenMatrix.length);
        System.arraycopy(blueMatrix, 0, matrix, redMatrix.length + greenMatrix.length, blueMatrix.length);
        System.arraycopy(alphaMatrix, 0, matrix, redMatrix.length + greenMatrix.length + blueMatrix.length, alphaMatrix.length);

        return new ColorMatrix(matrix);
    }

    /**
     * Themes an image if the resource is capable of being themed.
     *
     * Ie, themes an image when fetched from local storage or somewhere outside 'res'. This is
     * possible because the local images are stored in a pre-defined neutral color space and
     * therefore can be tinted to match any given them in a predictable way.
     *
     * @param loadable {@link ILoadable} containing the tintable info.
     * @param drawable {@link Drawable} to be tinted.
     * @return The drawable, updated with the the tint info.
     */
    public static Drawable tintDrawable(ILoadable loadable, Drawable drawable) {
        // Only tintable loadables are filtered. A null drawable, a null loadable or a non-tintable
        // one comes back untouched.
        if(drawable != null && loadable != null && loadable.isTintable()) {
            drawable.clearColorFilter();
            tintDrawable(drawable, MIDDLE_GRAY, loadable.getThemedTintColor());
        }
        return drawable;
    }

    /**
     * Calculates the offset for the red, green or blue color of a pixel for use in creating a
     * ColorMatrix.
     *
     * A ColorMatrix offset adjusts the 'brightness' of a color channel and behaves a bit
     * differently than a ratio in that increasing/decreasing it actually changes every color with
     * the same very offset.
     *
     * NOTE: If transforming from minimum value to white, or white to minimum value, this offset
     * will not produce the desired output. It must be be done with a black image for this case.
     *
     * @param oldIndicator The old value for the channel, Range from 0 to 255
     * @param newIndicator The desired value for the channel, Range from 0 to 255
     * @return The distance between the old and new value
     */
    private static float getColorChannelOffset(int oldIndicator, int newIndicator) {
        // With an old value strictly between 0 and 255, lightening needs no offset. Darkening uses
        // a negative offset that, together with the ratio, lands the old value on the new one and
        // keeps 255 at 255. At 0 or 255 the ratio is 1, so the plain difference shifts every pixel
        // equally.
        if(oldIndicator > 0 && oldIndicator < 255) {
            return newIndicator < oldIndicator ? (((float)(newIndicator - oldIndicator)/(255 - oldIndicator)) * 255) : 0;
        }
        return newIndicator - oldIndicator;
    }

    /**
     * Calculates the ratio of the red, green or blue color of a pixel for use in creating a
     * ColorMatrix.
     *
     * A ratio corresponds to expanding or contracting the 'brightness' of a particular color channel,
     * therefore in order to push the value from its current level to something lightned the
     * pixel value must first be scaled down towards zero until the desired brightness
     * has been reached.
     *
     * NOTE: If transforming from minimum value to white, or white to minimum value, this ratio will
     * not produce the desired output. It must be be done with a black image for this case.
     *
     * @param oldIndicator The old value for the channel, Range from 0 to 255
     * @param newIndicator The desired value for the channel, Range from 0 to 255.
     * @return The ratio between the old and new value
     */
    private static float getColorChannelRatio(int oldIndicator, int newIndicator) {
        // The range check keeps both divisors non-zero.
        if(oldIndicator > 0 && oldIndicator < 255) {
            // Lightening scales by new/old. Darkening scales by (255-new)/(255-old) so that the
            // offset can then pull the old value down while white stays white.
            return newIndicator >= oldIndicator ? (float)newIndicator/oldIndicator : ((255f - newIndicator)/(255 - oldIndicator));
        }
        return 1.0f;
    }

}
