/*
 * Takes a Button's background drawable and text colour from style attributes read through
 * StyleManager. Each XML constructor maps styleable indices 0 to 3 to the selected, unselected,
 * text-colour and tint keys and lets StyleManager.initializeStyle build styleValues.
 * refreshThemeValues then sets the background from StyleManager.loadThemedStates and the text
 * colour from the TEXT_COLOR entry.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Button;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

public class StyledButton extends Button implements IThemeable
{
    /**
     * Keyed by StyleConstants; the context-only constructor leaves it empty, so no text colour is
     * applied for it.
     */
    protected SparseArray<Integer> styleValues;

    public StyledButton(Context context) {
        super(context);
        this.styleValues = new SparseArray<>();
    }

    public StyledButton(Context context, AttributeSet attrs) {
        // The three-argument constructor already builds styleValues and refreshes, so this
        // rebuilds it and the second result is kept.
        this(context, attrs, 0);
        SparseArray<Integer> valuesToSet = new SparseArray<>();
        valuesToSet.put(1, StyleConstants.STATE_UNSELECTED);
        valuesToSet.put(0, StyleConstants.STATE_SELECTED);
        valuesToSet.put(2, StyleConstants.TEXT_COLOR);
        valuesToSet.put(3, StyleConstants.TINT_COLOR);
        this.styleValues = StyleManager.initializeStyle(getContext(),
                context.obtainStyledAttributes(attrs, R.styleable.StyledButton),
                this, valuesToSet);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        refreshThemeValues();
    }

    public StyledButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        SparseArray<Integer> valuesToSet = new SparseArray<>();
        valuesToSet.put(1, StyleConstants.STATE_UNSELECTED);
        valuesToSet.put(0, StyleConstants.STATE_SELECTED);
        valuesToSet.put(2, StyleConstants.TEXT_COLOR);
        valuesToSet.put(3, StyleConstants.TINT_COLOR);
        this.styleValues = StyleManager.initializeStyle(getContext(),
                context.obtainStyledAttributes(attrs, R.styleable.StyledButton),
                this, valuesToSet);

        refreshThemeValues();
    }

    /**
     * Updates the button's styled {@link Drawable} and text color with
     * the values given for each state in a <code>style</code> element.
     */
    @Override
    public void refreshThemeValues() {
        // Skipped in the layout editor preview.
        if (this.isInEditMode())
        {
            return;
        }

        setThemedImage(StyleManager.loadThemedStates(this, styleValues));

        if(styleValues != null) {
            // get returns null when no text colour was mapped; the stored value is a colour
            // resource id, resolved here.
            if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
                int textColor = getContext().getResources().getColor(styleValues.get(StyleConstants.TEXT_COLOR));
                setTextColor(textColor);
            }
        }
    }

    @Override
    public void setThemedImage(Drawable image) {
        // setBackground can replace the padding with the drawable's own, so the current padding is
        // saved and restored around it.
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        setBackground(image);
        setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public Drawable getThemedImage() {
        return getBackground();
    }

}
