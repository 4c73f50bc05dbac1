/*
 * A Toolbar with the three standard view constructors. Its one addition hands theming to
 * MenuStyleHelper, which colors the title, subtitle and background, then tints the child icons in
 * a posted task.
 */
package com.pelnenix.view.util;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

public class CCToolbar extends Toolbar {

    public CCToolbar(Context context) {
        super(context);
    }

    public CCToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CCToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The activity is needed to find the overflow button through its window's decor view.
     */
    public void updateTheme(AppCompatActivity activity, int textColor, int backgroundColor) {
        MenuStyleHelper.colorizeToolbar(this,textColor,backgroundColor,activity);
    }
}
