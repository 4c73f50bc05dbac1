package com.pelnenix.bearing.client.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;

/**
 * Lays visible children out in equal cells sized to the largest child. Pages run side by side, and
 * each page is one screen width wide.
 */
public class DashboardLayout extends ViewGroup 
{
    private static final String TAG = "DashboardLayout";
    
    private int mMaxChildWidth = 1;
    private int mMaxChildHeight = 1;
    
    private int mChildMargin = 0;
    
    private int mMaxColumnPerPage = 0;
    private int mMaxRowPerPage = 0;
    
    private int _pages = 1;
    private int _screenWidth;
    
    public DashboardLayout(Context context) 
    {
	super(context, null);
	init(context);
    }
    
    public DashboardLayout(Context context, AttributeSet attrs)
    {
	super(context, attrs, 0);

	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DashboardLayout);

	mChildMargin = a.getDimensionPixelOffset(R.styleable.DashboardLayout_childMargin,  mChildMargin);

	a.recycle();
	init(context);
    }

    public DashboardLayout(Context context, AttributeSet attrs, int defStyle) 
    {
	super(context, attrs, defStyle);
	init(context);
    }
    
    protected void init(Context context) 
    {
	_screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }
    
    
    /// public functions
    
    public int getPages()
    {
	return _pages;
    }
    
    /**
     * Only allows FIXED column * row per page.
     * For best effect, items in layout should have the same fixed width and height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
	// Reset the max sizes
	mMaxChildWidth = 1;
	mMaxChildHeight = 1;

	// Children are measured unconstrained whatever the parent's mode, so each one reports its
	// natural size.
	final int widthSpecMode = MeasureSpec.UNSPECIFIED;

	int widthSize = MeasureSpec.getSize(widthMeasureSpec);

	final int widthSpec = MeasureSpec.makeMeasureSpec(widthSize, widthSpecMode);

	// This variable now holds the height size.
	widthSize = MeasureSpec.getSize(heightMeasureSpec);

	final int heightSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED);

	// Measure the kids with no restrictions so we can get their absolute measurements
	final int count = getChildCount();
	int visibleCount = 0;
	for (int i = 0; i < count; i++) 
	{
	    final View child = getChildAt(i);

	    if (child.getVisibility() == GONE)
		continue;

	    visibleCount++;

	    child.measure(widthSpec, heightSpec);

	    mMaxChildWidth = Math.max(mMaxChildWidth, 
		    child.getMeasuredWidth() + child.getPaddingLeft() + child.getPaddingRight());
	    mMaxChildHeight = Math.max(mMaxChildHeight, 
		    child.getMeasuredHeight() + child.getPaddingTop() + child.getPaddingBottom());
	}
	
	// The second pass forces every visible child to the largest size, so all grid cells are the
	// same.
	final int finalWidthSpec = MeasureSpec.makeMeasureSpec(mMaxChildWidth, MeasureSpec.EXACTLY);
	final int finalHeightSpec = MeasureSpec.makeMeasureSpec(mMaxChildHeight, MeasureSpec.EXACTLY);

	// Second pass to measure all the children so that they are the max width and height
	// against EXACTLY.
	for (int i = 0; i < count; i++) 
	{
	    final View child = getChildAt(i);

	    if (child.getVisibility() == GONE)
		continue;

	    child.measure(finalWidthSpec, finalHeightSpec);
	}

	// Necessary for when computing our margins per child
	final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	
	// Compute the number of columns and rows we will fit onto a given page
	mMaxColumnPerPage = (int) Math.floor((_screenWidth - mChildMargin) / (mMaxChildWidth + mChildMargin));
	mMaxRowPerPage = (int) Math.floor((heightSize - mChildMargin) / (mMaxChildHeight + mChildMargin));
	
	// This is zero when a child is wider than the screen or taller than the height.
	final int maxChildrenPerPage = (mMaxColumnPerPage * mMaxRowPerPage);

	float finalWidth= 0;

	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	finalWidth = resolveSize(mMaxChildWidth, widthMeasureSpec);

	// Compute how many pages we need and give that size
	if (widthMode != MeasureSpec.EXACTLY) 
	{
	    if (maxChildrenPerPage != 0)
	    {
		_pages = (visibleCount / maxChildrenPerPage);
		if (visibleCount % maxChildrenPerPage > 0)
		{
		    _pages++;
		}
	    }
	    else
	    {
		CCLogger.warn(TAG, "onMeasure: max children per page in Dashboardlayout equals 0, there is no enough space to put a child");
		_pages = 1;
	    }

	    finalWidth = _pages * _screenWidth;
	}

	// Report our final dimensions.
	setMeasuredDimension(finalWidth > 0 ? (int)finalWidth : resolveSize(mMaxChildWidth, widthMeasureSpec), heightSize);

    }

    /**
     * Only allows FIXED column * row per page.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) 
    {
	final int count = getChildCount();
	final int height = b - t;

	// How many kids will we lay out?
	int layoutChildCount = 0;
	for (int i = 0; i < count; i++) 
	{
	    if (getChildAt(i).getVisibility() != GONE)
		layoutChildCount++;
	}

	if (layoutChildCount == 0) 
	{
	    return;
	}		

	// How much space do the margins take?
	final int horizontalMargin = (_screenWidth - (mMaxChildWidth * mMaxColumnPerPage)) / (mMaxColumnPerPage + 1);

	final int verticalMargin = (height- (mMaxChildHeight * mMaxRowPerPage)) / (mMaxRowPerPage + 1);

	final int paddingLeft = Math.max(0, horizontalMargin);
	final int paddingTop = Math.max(0, verticalMargin);

	final int maxChildrenPerPage = (mMaxColumnPerPage * mMaxRowPerPage);

	// This must return before the loop, which divides by the column count and the per-page count.
	if (maxChildrenPerPage == 0)
	{
	    CCLogger.warn(TAG, "onLayout: max children per page in Dashboardlayout equals 0, there is no enough space to put a child");
	    return;

	}

	int childPageIndex = 0;
	int layoutCount = 0;
	
	for (int i = 0; i < count; i++) 
	{
	    View child = getChildAt(i);

	    if (child.getVisibility() == GONE)
		continue;

	    // The page index advances each time the count of laid-out children reaches a multiple of
	    // the per-page count.
	    childPageIndex = (layoutCount > 0) ? (layoutCount % maxChildrenPerPage == 0 ? ++childPageIndex : childPageIndex) 
		    : childPageIndex;

	    // The cursor position will always reset at the beginning of each page, so we must
	    // offset it for each page accordingly
	    int childRowIndex = ((layoutCount - (maxChildrenPerPage * childPageIndex) )/ mMaxColumnPerPage);
	    // The row restarts on every page, while the column index runs on across pages. Page p adds
	    // p * columns.
	    int childColumnIndex = (layoutCount % mMaxColumnPerPage) + mMaxColumnPerPage * childPageIndex;

	    // left and top item positions must take into account the page 
	    int left = (childColumnIndex + childPageIndex + 1) * paddingLeft + (childColumnIndex * mMaxChildWidth);
	    int top = (1 + childRowIndex) * paddingTop + (childRowIndex * mMaxChildHeight);

	    child.layout(left, top, left + mMaxChildWidth, top + mMaxChildHeight);

	    layoutCount++;
	}		
    }

}
