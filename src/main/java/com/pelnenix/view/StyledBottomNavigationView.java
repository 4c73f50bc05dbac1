/*
 * Colours the bottom navigation items' icons and labels with one colour resource when checked and
 * a fixed medium dark grey otherwise. The resource comes from attribute index 0, and
 * refreshThemeValues applies it once inflation finishes.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomNavigationView;
import android.util.AttributeSet;

import com.pelnenix.bearing.R;

public class StyledBottomNavigationView extends BottomNavigationView implements IThemeable {

    private int tint;

    public StyledBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StyledBottomNavigationView);
        // -1 marks a missing tint attribute; refreshThemeValues then keeps the default item
        // colours.
        tint = a.getResourceId(0, -1);
        a.recycle();
    }

    @Override
    public void setThemedImage(Drawable image) {
        // This style does not support setting the image.
    }

    @Override
    public Drawable getThemedImage() {
        // This style does not support getting the image.
        return null;
    }

    @Override
    public void refreshThemeValues() {
        if (tint == -1) {
            return;
        }
        // The checked state comes first because a ColorStateList uses the first matching state
        // set, and the empty set matches every state.
        ColorStateList list = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        getResources().getColor(tint),
                        getResources().getColor(R.color.cc_medium_dark_grey)
                }
        );
        setItemIconTintList(list);
        setItemTextColor(list);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        refreshThemeValues();
    }
}
