/*
 * Themes an image view's picture and background through StyleManager, with an optional tint. The
 * three-argument constructor reads the tiled flag (index 2), the tint (index 1) and the tint
 * target (index 4). It maps index 3 to IMAGE_KEY and index 0 to BACKGROUND. refreshThemeValues
 * loads the theme, then sets a color filter: a color-matrix remap when a tint target exists,
 * otherwise a flat tint. It runs after inflation.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.pelnenix.bearing.R;
import com.pelnenix.view.util.DrawableTintingUtil;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/**
 * This class extends an Image View so that we may theme our images.
 */
public class StyledImageView extends AppCompatImageView implements IThemeable {

    protected SparseArray<Integer> styleValues;
    /**
     * Both hold color resource ids, and -1 means unset.
     */
    private int tint = -1;
    private int tintTarget = -1;
    private boolean tiled;
    
    /**
     * This constructor leaves styleValues null and both tints at -1, so refreshing only calls
     * StyleManager.loadTheme with a null map.
     */
    public StyledImageView(Context context) {
        super(context);
    }
    
    public StyledImageView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    public StyledImageView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attributes, R.styleable.StyledImageView);
        this.tiled = a.getBoolean(2, false);
        // getResourceId returns the -1 default when the attribute is missing, which matches the
        // unset marker.
        this.tint = a.getResourceId(1, -1);
        this.tintTarget = a.getResourceId(4, -1);
        
        SparseArray<Integer> styleKeys = new SparseArray<>();
        styleKeys.put(3, StyleConstants.IMAGE_KEY);
        styleKeys.put(0, StyleConstants.BACKGROUND);
        styleValues = StyleManager.initializeStyle(
                this.getContext(),
                a,
                this,
                styleKeys);
    }
    
    /**
     * Both setters only store the value. The filter changes on the next refreshThemeValues call.
     */
    public void setTint(int tint) {
        this.tint = tint;
    }

    public void setTintTarget(int tintTarget) {
        this.tintTarget = tintTarget;
    }

    @Override
    public void refreshThemeValues() {
        if(this.isInEditMode()) return;
        StyleManager.loadTheme(this, styleValues);
        
        if(tint != -1) {
            if(tintTarget != -1) {
                // DrawableTintingUtil builds a matrix from the target color and the tint color,
                // which keeps shading variation instead of painting one solid color.
                setColorFilter(new ColorMatrixColorFilter(
                        DrawableTintingUtil.generateColorMatrix(getContext().getResources().getColor(
                                tintTarget),
                                getContext().getResources().getColor(tint))));
            } else {
                // The single-int setColorFilter uses SRC_ATOP, which fills every opaque pixel with
                // the tint.
                setColorFilter(getContext().getResources().getColor(tint));
            }
        }
    }

    @Override
    public void setThemedImage(Drawable drawable) {
        // Only bitmap drawables can tile. Other drawable types ignore the tiled flag.
        if(drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(tiled) {
                bitmapDrawable.setTileModeX(Shader.TileMode.REPEAT);
                bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
            }
        }
        setImageDrawable(drawable);
    }

    @Override
    public Drawable getThemedImage() {
        return this.getDrawable();
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }

    /**
     * Resets both the tint and color filter on this view.  
     */
    public void clearTintAndColorFilter() {
        // Resetting both to -1 stops a later refreshThemeValues from putting the filter back.
        this.tint = -1;
        this.tintTarget = -1;
        clearColorFilter();
    }
}
