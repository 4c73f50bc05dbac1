/*
 * Reads its styleable attributes once, in the constructor, keeping a highlightable flag and the
 * style values that StyleManager.initializeStyle returns for a background-only request. It applies
 * them through StyleManager.loadTheme when inflation finishes and again on each refreshThemeValues
 * call. A themed image handed to it becomes its background.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * A LinearLayout whose background colour comes from the theme. A highlightable layout shows the
 * highlight colour while it is pressed, focused or selected.
 */
public class StyledLinearLayout extends LinearLayout implements IThemeable {

    protected SparseArray<Integer> styleValues;
    private boolean highlightable;

    public StyledLinearLayout(Context context) {
        this(context, null);
    }

    public StyledLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StyledLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledLinearLayout);
        // Index 1 of the StyledLinearLayout styleable array is read as the highlightable flag,
        // which is false when the attribute is absent.
        highlightable = a.getBoolean(1, false);
        SparseArray<Integer> styleKeys = new SparseArray<>();
        // The only entry pairs key 0 with StyleConstants.BACKGROUND, so no other style key is
        // passed to initializeStyle.
        styleKeys.put(0, StyleConstants.BACKGROUND);
        styleValues = StyleManager.initializeStyle(getContext(), a, this, styleKeys);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Theming starts here, once inflation is done, not in the constructor.
        refreshThemeValues();
    }

    public boolean getHighlightable() {
        return highlightable;
    }

    @Override
    public void refreshThemeValues() {
        // Layout-editor previews, and a style that initializeStyle left null, skip theming
        // entirely.
        if (isInEditMode() || styleValues == null) {
            return;
        }
        StyleManager.loadTheme(this, styleValues);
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
