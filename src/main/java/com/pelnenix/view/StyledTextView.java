/*
 * A TextView whose background, text color, link color and four compound drawables come from theme
 * style keys. The constructor pairs seven styleable indices with keys and passes them to
 * StyleManager, which returns styleValues. After inflation, refreshThemeValues applies each value
 * that is present, and it can be called again later to reapply the theme.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledTextView extends TextView implements IThemeable
{
    protected SparseArray<Integer> styleValues;

    public StyledTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Stopping here in the layout preview leaves styleValues null, which refreshThemeValues
        // checks for.
        if (isInEditMode()) {
            return;
        }

        // Keys are attribute indices within R.styleable.StyledTextView
        SparseArray<Integer> textElements = new SparseArray<>();

        // Each index must match its attribute's position in the styleable; a wrong pairing would
        // apply a value to a different property.
        textElements.put(0, StyleConstants.BACKGROUND);
        textElements.put(6, StyleConstants.TEXT_COLOR);
        textElements.put(5, StyleConstants.LINK_COLOR);
        textElements.put(2, StyleConstants.DRAWABLE_LEFT);
        textElements.put(4, StyleConstants.DRAWABLE_TOP);
        textElements.put(3, StyleConstants.DRAWABLE_RIGHT);
        textElements.put(1, StyleConstants.DRAWABLE_BOTTOM);

        styleValues = StyleManager.initializeStyle(
                getContext(),
                context.obtainStyledAttributes(attrs, R.styleable.StyledTextView),
                this,
                textElements);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues()
    {
        if (isInEditMode() || styleValues == null)
        {
            return;
        }

        // Background handling is left to StyleManager, which receives the same styleValues.
        StyleManager.refreshBackgroundForView(this, styleValues);

        if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            setTextColor(getContext().getResources().getColor(
                    styleValues.get(StyleConstants.TEXT_COLOR)));
        }

        if (styleValues.get(StyleConstants.LINK_COLOR) != null) {
            setLinkTextColor(getContext().getResources().getColor(
                    styleValues.get(StyleConstants.LINK_COLOR)));
        }

        // The compound drawables are replaced only if at least one side is themed. All four are
        // then set together, so a side without a key gets whatever StyleManager.getImage returns
        // for it, and drawables set earlier are replaced.
        if (styleValues.get(StyleConstants.DRAWABLE_LEFT) != null
                || styleValues.get(StyleConstants.DRAWABLE_TOP) != null
                || styleValues.get(StyleConstants.DRAWABLE_RIGHT) != null
                || styleValues.get(StyleConstants.DRAWABLE_BOTTOM) != null) {
            // With intrinsic bounds, each drawable keeps its own width and height rather than a
            // shared size.
            setCompoundDrawablesWithIntrinsicBounds(

                    StyleManager.getImage(StyleConstants.DRAWABLE_LEFT, this, styleValues),
                    StyleManager.getImage(StyleConstants.DRAWABLE_TOP, this, styleValues),
                    StyleManager.getImage(StyleConstants.DRAWABLE_RIGHT, this, styleValues),
                    StyleManager.getImage(StyleConstants.DRAWABLE_BOTTOM, this, styleValues)
            );
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        // Do nothing
    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }
}
