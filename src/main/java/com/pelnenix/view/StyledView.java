/*
 * Sends StyleManager.initializeStyle the same background-only request as StyledLinearLayout and
 * keeps the values it returns. It applies them through StyleManager.refreshBackgroundForView at
 * the end of the constructor and again on each refreshThemeValues call. A themed image handed to
 * it becomes its background.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * A plain view (e.g. a divider) whose background colour comes from the theme.
 */
public class StyledView extends View implements IThemeable {

    protected SparseArray<Integer> styleValues;

    public StyledView(Context context) {
        this(context, null);
    }

    public StyledView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyledView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SparseArray<Integer> styleKeys = new SparseArray<>();
        styleKeys.put(0, StyleConstants.BACKGROUND);
        styleValues = StyleManager.initializeStyle(getContext(),
                context.obtainStyledAttributes(attrs, R.styleable.StyledView), this, styleKeys);
        // Runs last, after styleValues is assigned, because refreshThemeValues does nothing while
        // that field is null.
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // Returns early in layout-editor previews, and when initializeStyle gave no style values,
        // so refreshBackgroundForView never receives null.
        if (isInEditMode() || styleValues == null) {
            return;
        }
        StyleManager.refreshBackgroundForView(this, styleValues);
    }

    @Override
    public void setThemedImage(Drawable image) {
        setBackground(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }
}
