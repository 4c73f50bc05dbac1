package com.pelnenix.view.util;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.util.resource.ResourceProxy;
import com.pelnenix.util.CCLogger;

/**
 * Utility class for helping with styling Progress components
 */
public class ProgressUtil {

    private static final String TAG = "ProgressUtil";

    /**
     * Themes an {@link ProgressBar} to the desired Color.
     *
     * Will check for compatability before attempting to to do anything.
     *
     * @param progressBar The {@link ProgressBar} to be themed
     * @param themedColor The color to apply
     */
    public static void themeIndeterminateProgressBar(ProgressBar progressBar, int themedColor) {
        // mutate() keeps the filter from spreading to other progress bars that share the same
        // drawable state.
        if(progressBar != null && progressBar.getIndeterminateDrawable() != null) {
            progressBar.getIndeterminateDrawable().mutate().setColorFilter(themedColor, PorterDuff.Mode.SRC_IN);

        } else {
            // A null bar or a missing indeterminate drawable is logged, not thrown.
            CCLogger.error(TAG, "Unable to get indeterminate drawable, unable to set color on progress bar");
        }
    }

    /**
     * Themes an {@link ProgressBar} with the event theme.
     *
     * Will check for compatability before attempting to to do anything.
     *
     * @param progressBar The {@link ProgressBar} to be themed
     */
    public static void themeIndeterminateProgressBarWithEventTheme(ProgressBar progressBar) {
        if(!verifyProgressBarResources(progressBar)) {
            return;
        }

        // Only reached once the bar and its resources have passed the check above.
        themeIndeterminateProgressBar(progressBar, progressBar.getResources().getColor(R.color.list_section_header_base));
    }

    /**
     * Themes an {@link ProgressBar} with the app theme.
     *
     * Will check for compatability before attempting to to do anything.
     *
     * @param progressBar The {@link ProgressBar} to be themed
     */
    public static void themeIndeterminateProgressBarWithAppTheme(ProgressBar progressBar) {
        if(!verifyProgressBarResources(progressBar)) {
            return;
        }

        themeIndeterminateProgressBar(progressBar, progressBar.getResources().getColor(R.color.app_button_color));
    }

    /**
     * Themes an {@link ProgressBar} to the desired Color.
     *
     * @param progressBar The {@link ProgressBar} to be themed
     * @param themedColor The color to apply
     */
    public static void themeDeterminateProgressBar(ProgressBar progressBar, int themedColor) {

        // No null checks here: progressBar must be non-null. These tint setters exist from API
        // level 21.
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(progressBar.getResources().getColor(R.color.cc_medium_grey)));
        progressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_IN);

        progressBar.setProgressTintList(ColorStateList.valueOf(themedColor));
        progressBar.setProgressTintMode(PorterDuff.Mode.SRC_IN);
    }

    /**
     * Themes an {@link ProgressBar} with the event theme.
     *
     * Will check for compatability before attempting to to do anything.
     *
     * @param progressBar The {@link ProgressBar} to be themed
     */
    public static void themeDeterminateProgressBarWithEventTheme(ProgressBar progressBar) {
        if(!verifyProgressBarResources(progressBar)) {
            return;
        }

        themeDeterminateProgressBar(progressBar, progressBar.getResources().getColor(R.color.list_section_header_base));
    }

    /**
     * Themes an {@link ProgressBar} with the app theme.
     *
     * Will check for compatability before attempting to to do anything.
     *
     * @param progressBar The {@link ProgressBar} to be themed
     */
    public static void themeDeterminateProgressBarWithAppTheme(ProgressBar progressBar) {
        if(!verifyProgressBarResources(progressBar)) {
            return;
        }

        themeDeterminateProgressBar(progressBar, progressBar.getResources().getColor(R.color.app_button_color));
    }

    /**
     * True only when the bar and its resources exist and the resources are a ResourceProxy. Every
     * failure is logged.
     */
    private static boolean verifyProgressBarResources(ProgressBar progressBar) {
        boolean safe = true;

        if(progressBar == null || progressBar.getResources() == null) {
            CCLogger.error(TAG, "ProgressBar or resources is null, unable to theme");
            safe = false;
        } else if(!(progressBar.getResources() instanceof ResourceProxy)) {
            CCLogger.error(TAG, "getResources() did not return a supported type");
            safe = false;
        }

        return safe;
    }
}
