/*
 * Applies themed background, text color and link color to an EditText. The constructor maps
 * styleable attribute indices to style keys and has StyleManager build the style values.
 * refreshThemeValues applies only the keys that are present. It runs after inflation and again on
 * every invalidate call.
 */
package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.EditText;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * StyledEditText is the EditText equivalent of StyledButton.
 * 
 * It implements the IThemeable interface, and standardizes style loading.
 */
public class StyledEditText extends EditText implements IThemeable {

    /**
     * Maps StyleConstants keys to color resource ids. A null entry means that attribute was not
     * styled.
     */
    protected SparseArray<Integer> styleValues;

    public StyledEditText(Context context, AttributeSet attributes) {
        super(context, attributes);
        // Keys are attribute indices in R.styleable.StyledEditText and values are StyleConstants
        // keys. For example, index 2 feeds TEXT_COLOR.
        SparseArray<Integer> styleKeys = new SparseArray<>();
        styleKeys.put(0, StyleConstants.BACKGROUND);
        styleKeys.put(1, StyleConstants.LINK_COLOR);
        styleKeys.put(2, StyleConstants.TEXT_COLOR);
        styleValues = StyleManager.initializeStyle(this.getContext(),
                context.obtainStyledAttributes(attributes, R.styleable.StyledEditText),
                this,
                styleKeys);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // Skips the layout editor preview, and also the case where StyleManager returned no map.
        if (this.isInEditMode() || this.styleValues == null) {
            return;
        }

        StyleManager.refreshBackgroundForView(this, styleValues);

        // Unset colors are left alone, so the colors from the XML or the default style remain.
        if (styleValues.get(StyleConstants.TEXT_COLOR) != null) {
            this.setTextColor(getContext().getResources().getColor(
                    styleValues.get(StyleConstants.TEXT_COLOR)));
        }

        if (styleValues.get(StyleConstants.LINK_COLOR) != null) {
            this.setLinkTextColor(getContext().getResources().getColor(
                styleValues.get(StyleConstants.LINK_COLOR)));
        }

    }

    @Override
    public void invalidate() {

        super.invalidate();

        // Runs after the base invalidate, so every redraw request applies the themed colors again.
        refreshThemeValues();

    }

    @Override
    public void setThemedImage(Drawable drawable) {
        // Nothing to do here.
    }

    @Override
    public Drawable getThemedImage() {
        return null;
    }

}
