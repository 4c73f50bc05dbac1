/*
 * Themes a floating action button's background, tint, ripple and icon color from style values. The
 * attribute constructors map index 0 to BACKGROUND and index 1 to TEXT_COLOR through StyleManager.
 * The single-argument constructor starts with an empty map. refreshThemeValues first installs the
 * background from StyleManager.loadThemedStates. It then uses the BACKGROUND color for both tint
 * and ripple, and filters the icon with TEXT_COLOR. It runs after inflation, and the
 * three-argument constructor also calls it right away.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * StyledFloatingActionButton lets the background tint, ripple color and icon color get themed.
 * 
 * It extends the FloatingActionButton class, so it's fully compatible.
 */
public class StyledFloatingActionButton extends FloatingActionButton implements IThemeable {

    protected SparseArray<Integer> styleValues;

    public StyledFloatingActionButton(Context context) {

        super(context);

        // An empty map rather than null means refreshThemeValues finds no colors. It still
        // installs whatever loadThemedStates returns.
        styleValues = new SparseArray<>();

    }

    public StyledFloatingActionButton(Context context, AttributeSet attributes) {

        // This constructor passes defStyle 0 directly instead of delegating, so it does no
        // immediate refresh. onFinishInflate covers views inflated from XML.
        super(context, attributes, 0);

        SparseArray<Integer> styleKeys = new SparseArray<>();
        styleKeys.put(0, StyleConstants.BACKGROUND);
        styleKeys.put(1, StyleConstants.TEXT_COLOR);
        styleValues = StyleManager.initializeStyle(this.getContext(),
                context.obtainStyledAttributes(attributes, R.styleable.StyledFloatingActionButton),
                this,
                styleKeys);
    }

    public StyledFloatingActionButton(Context context, AttributeSet attributes, int defStyle) {

        super(context, attributes, defStyle);

        SparseArray<Integer> styleKeys = new SparseArray<>();
        styleKeys.put(0, StyleConstants.BACKGROUND);
        styleKeys.put(1, StyleConstants.TEXT_COLOR);
        styleValues = StyleManager.initializeStyle(
                this.getContext(),
                context.obtainStyledAttributes(attributes, R.styleable.StyledFloatingActionButton),
                this,
                styleKeys);

        refreshThemeValues();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {

        if (this.isInEditMode()) return;

        // The background is set through setThemedImage, so the current padding survives the swap.
        setThemedImage(StyleManager.loadThemedStates(this, styleValues));

        if (styleValues != null && styleValues.get(StyleConstants.BACKGROUND) != null) {
            // The same color resource feeds the tint and the ripple, so the ripple matches the
            // fill.
            setBackgroundTintList(ColorStateList.valueOf(getContext().getResources()
                    .getColor(styleValues.get(StyleConstants.BACKGROUND))));
            setRippleColor(getContext().getResources()
                    .getColor(styleValues.get(StyleConstants.BACKGROUND)));
        }

        if (styleValues != null && styleValues.get(StyleConstants.TEXT_COLOR) != null && getDrawable() != null) {

            Drawable drawable = getDrawable();
            // mutate gives this drawable its own state, so the filter does not spread to other
            // views sharing the same resource. MULTIPLY keeps black areas black and turns white
            // areas the full text color.
            drawable.mutate()
                    .setColorFilter(getContext().getResources()
                            .getColor(styleValues.get(StyleConstants.TEXT_COLOR)),
                            PorterDuff.Mode.MULTIPLY);
            // Setting the filtered drawable again makes the view pick up the change.
            setImageDrawable(drawable);
        }

    }

    @Override
    public void setThemedImage(Drawable drawable) {

        // setBackground can replace the padding with the new drawable's own padding, so all four
        // sides are saved first and restored afterward.
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();

        setBackground(drawable);

        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

    }

    @Override
    public Drawable getThemedImage() {

        // Returns the background, which is the surface setThemedImage writes to.
        return getBackground();

    }
}
