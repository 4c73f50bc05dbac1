package com.pelnenix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout
{
	/**
	 * Construct a new instance of the {@link SquareFrameLayout} using the given
	 * {@link Context}.
	 *
	 * @param context the Context the view is running in, through which it can access the current
	 *                theme, resources, etc.
	 * @param attrs   the attributes of the XML tag that is inflating the view.
	 */
	public SquareFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		// Make the width and height equal: an exact width wins, then an exact height,
		// otherwise the smaller of the two.
		int widthMode = View.MeasureSpec.getMode(widthSpec);
		int widthSize = View.MeasureSpec.getSize(widthSpec);
		int heightMode = View.MeasureSpec.getMode(heightSpec);
		int heightSize = View.MeasureSpec.getSize(heightSpec);
		int size = 0;
		if (widthMode == View.MeasureSpec.EXACTLY && widthSize > 0)
			size = widthSize;
		else if (heightMode == View.MeasureSpec.EXACTLY && heightSize > 0)
			size = heightSize;
		else if (widthSize < heightSize)
			size = widthSize;
		else
			size = heightSize;
		// Children get this same EXACTLY spec in both directions, so the view always ends up
		// square. An exact width of 0 falls through to the next rule.
		int finalSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
		super.onMeasure(finalSpec, finalSpec);
	}
}
