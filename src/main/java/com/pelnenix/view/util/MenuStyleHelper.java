package com.pelnenix.view.util;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cvent.analytics.R;

import java.util.ArrayList;

/**
 * Helper class to apply styles to an {@link android.support.v7.widget.Toolbar Toolbar} that has
 * components that don't readily provide access to view.
 */
public class MenuStyleHelper {

    /**
     * Apply a given color to the provided {@link Drawable}. Will replace existing filter if already
     * present.
     *
     * @param drawable Drawable to apply the color to
     * @param color The new color
     */
    public static void tintIcon(Drawable drawable, int color) {
        if(drawable == null) {
            return;
        }
        // SRC_ATOP keeps the icon's alpha shape and replaces its color.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Convenience method to tint the back (chevron) button in the
     * {@link android.support.v7.widget.Toolbar Toolbar}
     *
     * @param toolbar The Toolbar object within which the chevron is a child of
     * @param color The new color of the chevron
     */
    public static void tintDrawerUpButton(Toolbar toolbar, int color) {
        ImageButton drawerButton = getDrawerUpButton(toolbar);
        if(drawerButton != null) {
            tintIcon(drawerButton.getDrawable(), color);
        }
    }

    /**
     * Helper method to retrieve the ImageButton in the provided
     * {@link android.support.v7.widget.Toolbar Toolbar} for use with the back (chevron) button
     *
     * @param toolbar The Toolbar object containing the ImageButton
     * @return The ImageButton itself, or null if it could not be found
     */
    public static ImageButton getDrawerUpButton(Toolbar toolbar) {
        // Returns the first ImageButton child. That child is taken to be the navigation button, so
        // any ImageButton ahead of it in child order would be returned instead.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (ImageButton.class.isInstance(child)) {
                return (ImageButton) child;
            }
        }
        return null;
    }

    /**
     * Colors a provided {@link android.support.v7.widget.Toolbar Toolbar} based on the theming
     * values (Background, text color, etc)
     *
     * @param toolbarView The Toolbar to theme
     * @param textColor The color to use for the foreground
     * @param backgroundColor The color to use for the background
     * @param activity The activity the Toolbar belongs to
     */
    public static void colorizeToolbar(Toolbar toolbarView, final int textColor, int backgroundColor, final Activity activity) {

        // Built once so the same filter can be applied to the overflow icon whenever it appears.
        final PorterDuffColorFilter textColorFilter =
                new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);

        //Set title and subtitle
        toolbarView.setTitleTextColor(textColor);
        toolbarView.setSubtitleTextColor(textColor);

        //Set the toolbar background color
        toolbarView.setBackgroundColor(backgroundColor);

        // Tint the toolbar's child views from the front of the message queue
        new Handler().postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {

                // Children are read when the posted task runs, not when colorizeToolbar is called.
                for (int i = 0; i < toolbarView.getChildCount(); i++) {
                    View v = toolbarView.getChildAt(i);

                    if (v instanceof ImageButton) {
                        tintIcon(((ImageButton) v).getDrawable(), textColor);
                        v.invalidate();
                    }

                    if (v instanceof ActionMenuView) {
                        for (int j = 0; j < ((ActionMenuView) v).getChildCount(); j++) {
                            View innerV = ((ActionMenuView) v).getChildAt(j);

                            if (innerV instanceof ActionMenuItemView) {
                                // Compound drawables are the four side slots, and empty slots are
                                // null and skipped.
                                for (int k = 0; k < ((ActionMenuItemView) innerV).getCompoundDrawables().length; k++) {
                                    if (((ActionMenuItemView) innerV).getCompoundDrawables()[k]
                                            != null) {
                                        tintIcon(((ActionMenuItemView) innerV).getCompoundDrawables()[k], textColor);

                                        innerV.invalidate();
                                    }
                                }
                                ((ActionMenuItemView) innerV).setTextColor(textColor);
                            } else if (innerV instanceof TextView) {
                                ((TextView) innerV).setTextColor(textColor);
                            }
                        }
                    }
                }

                // The overflow button is not searched among these children. It is found later
                // through the decor view.
                setOverflowButtonColor(activity, textColorFilter);
            }
        });
    }

    /**
     * Colors the overflow button menu in the provided {@link android.support.v7.widget.Toolbar Toolbar}.
     *
     * @param activity The activity containing the menu
     * @param colorFilter The color filter to apply
     */
    private static void setOverflowButtonColor(final Activity activity,
                                               final PorterDuffColorFilter colorFilter) {
        // The overflow button is matched by AppCompat's content description string, since it is
        // not otherwise exposed.
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();

        // The listener stays registered and searches again on every layout until a view with that
        // description exists.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                if (outViews.isEmpty()) {
                    return;
                }

                // Only the first match is tinted. The cast throws if that view is not an
                // AppCompatImageView.
                final AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                overflow.setColorFilter(colorFilter);
                // Removed only after a successful tint, so earlier layouts without the button keep
                // the search alive.
                removeOnGlobalLayoutListener(decorView, this);
            }
        });
    }

    /**
     * Removes a {@link android.view.ViewTreeObserver#addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener)
     * GlobalLayoutListener} from the provided {@link View}
     *
     * @param v The view to remove the listener from
     * @param listener The listener to remove
     */
    public static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
}
