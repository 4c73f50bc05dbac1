/*
 * Themes a list view's background, cache color hint and dividers from style values. The
 * constructor maps index 1 to BACKGROUND, 0 to TEXT_COLOR, 2 to DIVIDER_COLOR and 5 to IMAGE_KEY,
 * and reads the divider width from index 3. refreshThemeValues runs after inflation, and
 * setThemedImage swaps the background. The list also refuses to become GONE while it has no items,
 * and drops a draw pass that throws IndexOutOfBoundsException.
 */
package com.pelnenix.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.list.AutoScrollListView;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * Modified listview that supports styling through IThemeable interface.
 */
public class StyledListView extends AutoScrollListView implements IThemeable {

    /**
     * Read as an int with a default of 1, and rounded when applied as the divider height.
     */
    protected float _dividerWidth;
    protected SparseArray<Integer> styleValues;

    @SuppressLint("Recycle")
    public StyledListView(Context context, AttributeSet attributes) {
        super(context, attributes);

        SparseArray<Integer> styleKeys = new SparseArray<>();
        final TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.StyledListView);
        styleKeys.put(1, StyleConstants.BACKGROUND);
        styleKeys.put(0, StyleConstants.TEXT_COLOR);
        styleKeys.put(2, StyleConstants.DIVIDER_COLOR);
        styleKeys.put(5, StyleConstants.IMAGE_KEY);
        _dividerWidth = a.getInt(3, 1);
        styleValues = StyleManager.initializeStyle(this.getContext(),
                a,
                this,
                styleKeys);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();
        refreshThemeValues();

    }

    @Override
    public void setVisibility(int visibility) {
        // A GONE request is ignored only when the list has zero items; every other call is passed
        // on. For example, an empty list keeps its current visibility instead of hiding.
        if( visibility == GONE && getCount() == 0) {
            return;
        }
        super.setVisibility(visibility);
    }

    @Override
    public void refreshThemeValues() {
        if (this.isInEditMode() || styleValues == null) {
            return;
        }

        StyleManager.refreshBackgroundForView(this, styleValues);

        if (this.isInEditMode()) return;

        if (styleValues.get(StyleConstants.HINT_COLOR) != null) {
            // A failure here is logged and skipped so the divider styling below still runs.
            try {
                this.setCacheColorHint(getContext().getResources().getColor(
                        styleValues.get(StyleConstants.HINT_COLOR)));
            } catch (Exception e) {
                CCLogger.error(this.toString() + ": Encountered exception while trying to set cache color hint.  Skipping this action. "+ e.toString());
            }
        }

        if (styleValues.get(StyleConstants.DIVIDER_COLOR) != null) {
            Drawable divide = this.getDivider();
            if (divide == null) {
                // With no divider drawable there is nothing to recolor, so the height is left
                // unchanged.
                return;
            }
            divide.setColorFilter(new LightingColorFilter(android.R.color.black, getContext()
                    .getResources().getColor(styleValues.get(StyleConstants.DIVIDER_COLOR))));
            // setDivider resets the height to the drawable's intrinsic height, so the themed
            // height must be set after it. For example, a width attribute of 2 gives a 2 px
            // divider.
            this.setDivider(divide);
            this.setDividerHeight(Math.round(_dividerWidth));
        }

    }

    @Override
    public void setThemedImage(Drawable drawable) {

        // The themed image is used as the list's background rather than as item content.
        this.setBackgroundDrawable(drawable);

    }

    @Override
    public Drawable getThemedImage() {

        return this.getBackground();

    }

    /**
     * Skips the draw when the superclass throws an IndexOutOfBoundsException.
     *
     * @param canvas The canvas on which the list will be drawn
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        try {
            // When the exception is swallowed, that frame skips drawing children instead of
            // crashing.
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException ignored) {}
    }
}
