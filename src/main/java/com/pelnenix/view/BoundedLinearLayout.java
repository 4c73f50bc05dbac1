/*
 * Caps a LinearLayout's measured width and height. It measures normally, then measures again with
 * an exact spec whenever a configured maximum is smaller than the result. The maximums come from
 * styleable attributes, so a layout built with the one-argument constructor keeps
 * Integer.MAX_VALUE and is never clamped.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.pelnenix.bearing.R;

/**
 * LinearLayout that has a maximum width and maximum height.
 */

public class BoundedLinearLayout extends LinearLayout {
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    public BoundedLinearLayout(Context context) {
        super(context);
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // A missing attribute yields -1, which onMeasure treats as no limit because it acts only
        // on positive values.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BoundedLinearLayout, defStyleAttr, 0);

        // styleable index 1: max width
        maxWidth = a.getDimensionPixelSize(1, -1);

        // styleable index 0: max height
        maxHeight = a.getDimensionPixelSize(0, -1);

        a.recycle();
    }

    public BoundedLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: maxWidth 300 with a natural width of 450 re-measures at exactly 300 wide and
        // pins the first pass's height; the height check below then sees the re-measured size.
        if(maxWidth > 0 && maxWidth < getMeasuredWidth()){
            int widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
            super.onMeasure(widthSpec, heightSpec);
        }

        if(maxHeight > 0 && maxHeight < getMeasuredHeight()){
            int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
