/*
 * A support Toolbar themed by its background, its title text color and the tint of its overflow
 * icon. Both constructors that take attributes call initStyleAttributes, which builds styleValues
 * through StyleManager; the context-only constructor leaves it null. After inflation,
 * refreshThemeValues calls StyleManager.loadTheme, then sets the title color and tints the
 * overflow icon. The themed image is the toolbar's background.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledToolbar extends Toolbar implements IThemeable {

    protected SparseArray<Integer> styleValues;

    public StyledToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStyleAttributes(attrs, context);
    }

    public StyledToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initStyleAttributes(attrs, context);
    }

    protected void initStyleAttributes(AttributeSet attrs, Context context) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StyledToolbar);
        // Without a typed array, styleValues stays null, and refreshThemeValues skips the color
        // steps.
        if (typedArray == null) {
            return;
        }

        // Keys are attribute indices within R.styleable.StyledToolbar
        SparseArray<Integer> elements = new SparseArray<>();

        elements.put(0, StyleConstants.BACKGROUND);
        elements.put(2, StyleConstants.TEXT_COLOR);
        elements.put(1, StyleConstants.TINT_COLOR);

        styleValues = StyleManager.initializeStyle(
                getContext(),
                typedArray,
                this,
                elements);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    /**
     * No attributes are read here, so styleValues stays null for toolbars built in code.
     */
    public StyledToolbar(Context context) {
        super(context);

    }

    @Override
    public void refreshThemeValues() {

        if (isInEditMode()) {
            return;
        }

        // loadTheme is called even when styleValues is null; the steps below check it first.
        StyleManager.loadTheme(this, styleValues);
        if (styleValues != null) {
            if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
                int color = styleValues.get(StyleConstants.TEXT_COLOR);
                setTitleTextColor(getContext().getResources().getColor(color));
            }
            if (styleValues.get(StyleConstants.TINT_COLOR) != null) {
                Drawable drawable = getOverflowIcon();
                if (drawable != null) {
                    // Wrapping and then mutating give this icon its own state, so the tint does
                    // not reach other users of the same drawable; the wrapped drawable must then
                    // be set back as the overflow icon.
                    drawable = DrawableCompat.wrap(drawable);
                    DrawableCompat.setTint(drawable.mutate(), getContext().getResources().getColor(styleValues.get(StyleConstants.TINT_COLOR)));
                    setOverflowIcon(drawable);
                }
            }
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        // The themed image is used as the whole toolbar background.
        setBackground(image);
    }

    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }
}
