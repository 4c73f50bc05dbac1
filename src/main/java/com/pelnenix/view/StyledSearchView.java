/*
 * Applies a theme's tint color and cursor drawable to a support-library SearchView by reaching
 * into its inner child views. The constructor pairs styleable attribute indices with style keys,
 * lets StyleManager turn them into styleValues (style key to resource id), and attaches a text
 * watcher to the inner search field. refreshThemeValues runs after inflation and again each time
 * the action view expands. It recolors the text and hint, tints the close button's drawable and
 * sets the cursor drawable. The watcher reapplies the text color on every change and tints the
 * close button again when typing resumes after the field was cleared.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

import java.lang.reflect.Field;

public class StyledSearchView extends SearchView implements IThemeable {

    /**
     * Maps style keys to resource ids as returned by StyleManager.initializeStyle; while it is
     * null, refreshThemeValues does nothing.
     */
    protected SparseArray<Integer>  styleValues;
    private static final String TAG = "StyledSearchView";


    public StyledSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Keys are attribute indices within R.styleable.StyledSearchView
        SparseArray<Integer> elements = new SparseArray<>();
        // The single tint color is used for the text, the hint and the close button alike.
        elements.put(1, StyleConstants.TINT_COLOR);
        elements.put(0, StyleConstants.DRAWABLE_CURSOR);

        styleValues = StyleManager.initializeStyle(getContext(), context.obtainStyledAttributes(attrs,
                R.styleable.StyledSearchView), this, elements);

        // The inner search text view is created by the SearchView superclass constructor, so it
        // can already be found here.
        initializeOnTextChangeListener();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    @Override
    public void onActionViewExpanded() {
        super.onActionViewExpanded();

        // The theme is applied once more whenever the view expands as an action view, in addition
        // to the pass after inflation.
        refreshThemeValues();
    }

    @Override
    public void refreshThemeValues() {
        // Keeps the layout preview, and views without resolved style values, from resolving any
        // resources.
        if (this.isInEditMode() || styleValues == null) {
            return;
        }

        // Update the theme values.
        updateSearchTextColor();
        updateCloseButton();
        updateCursorDrawable();
    }

    private void updateCloseButton() {
        Resources res = getResources();
        if (res == null || styleValues == null || styleValues.get(StyleConstants.TINT_COLOR) == null) {
            return;
        }

        // The stored value is a color resource id; it is resolved to an ARGB int here.
        int color = res.getColor(styleValues.get(StyleConstants.TINT_COLOR));
        // Update the color of the clear (x) button
        ImageView btn = (ImageView) findViewById(com.cvent.analytics.R.id.search_close_btn);

        // SRC_ATOP paints the tint only where the icon is opaque, so the icon keeps its shape and
        // takes on the tint color.
        PorterDuffColorFilter filter
                = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        // While the button has no drawable, nothing is tinted.
        if (btn.getDrawable() != null) {
            btn.getDrawable().setColorFilter(filter);
        }
    }

    private void updateSearchTextColor () {
        Resources res = getResources();
        if (res == null || styleValues == null || styleValues.get(StyleConstants.TINT_COLOR) == null) {
            return;
        }

        int color = res.getColor(styleValues.get(StyleConstants.TINT_COLOR));

        // Update the color of the search text
        SearchView.SearchAutoComplete txtSearch = (SearchView.SearchAutoComplete)findViewById(com.cvent.analytics.R.id.search_src_text);

        // The comparisons skip the setters when the color already matches, which matters because
        // onTextChanged calls this method on every edit.
        if(txtSearch.getCurrentHintTextColor() != color) {
            txtSearch.setHintTextColor(color);
        }
        if(txtSearch.getCurrentTextColor() != color) {
            txtSearch.setTextColor(color);
        }
    }

    // hack to set the themed cursor drawable on the search text field
    private void updateCursorDrawable() {
        // Returns early when the cursor key is missing or holds a non-positive value, which cannot
        // be a resource id.
        if (styleValues == null
                || styleValues.get(StyleConstants.DRAWABLE_CURSOR) == null
                || styleValues.get(StyleConstants.DRAWABLE_CURSOR) <= 0) {
            return;
        }

        try {
            SearchView.SearchAutoComplete txtSearch = (SearchView.SearchAutoComplete)findViewById(com.cvent.analytics.R.id.search_src_text);
            // TextView keeps the cursor drawable resource in a private field, so reflection writes
            // the themed id into it. Any failure is only logged, and the default cursor stays.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(txtSearch, styleValues.get(StyleConstants.DRAWABLE_CURSOR));
        } catch (Exception e) {
            CCLogger.warn(TAG, "updateCursorDrawable", "Failed to set cursor drawable using reflection.");
        }
    }

    private void initializeOnTextChangeListener() {
        SearchView.SearchAutoComplete txtSearch
                = (SearchView.SearchAutoComplete)findViewById(com.cvent.analytics.R.id.search_src_text);

        // mTextWatcher is a field initializer, so it is already assigned by the time the
        // constructor body reaches this call.
        txtSearch.addTextChangedListener(mTextWatcher);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        // Starts true so the first character typed tints the close button; it is set back to true
        // whenever the text becomes empty.
        boolean needsUpdate = true;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Example: typing "a" after clearing the field tints the close button and clears the
            // flag, while typing "b" next only recolors the text.
            if (TextUtils.isEmpty(s)) {
                // The text has been cleared.  The next typed character should restore it
                needsUpdate = true;
            } else if (needsUpdate){
                // The user has entered text after having cleared it.
                updateCloseButton();
                needsUpdate = false;
            }
            // Reset the text color
            updateSearchTextColor();
        }

        @Override
        public void afterTextChanged(Editable s) {}
    };

    @Override
    public void setThemedImage(Drawable image) {
        // There is no image
    }

    @Override
    public Drawable getThemedImage() {
        // There is no image
        return null;
    }
}
