/*
 * Measures and positions a fixed set of child views, inflated from element_schedule_nue_content,
 * around a vertical divider that sits dividerPosition pixels past the left padding. The icon is
 * centred in the column left of the divider and the time views are right-aligned against it, while
 * the name, the track with its circle, and the location start dividerPadding to its right.
 * onMeasure keeps two running heights, one for the name, location and track and one for the icon
 * and time views, and uses the larger plus vertical padding. onLayout places icon and name first
 * and records their bottoms in an Align, then lays out the time views from one of those bottoms
 * and anchors track and location either to the start-time bottom or below the name or icon.
 * onFinishInflate must have run before measuring, since both passes use the child fields it fills
 * without null checks.
 */
package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;

/**
 * A {@link ViewGroup} that lays out a schedule item: icon and name, the time column,
 * the location and the track.
 */
public class ScheduleLayoutNue extends ViewGroup
{
	/**
	 * These nine children come from the layout inflated in onFinishInflate and are null before it
	 * runs.
	 */
	private TextView name;
	private TextView location;
	private TextView track;
	private TextView startTime;
	private TextView startDate;
	private TextView endTime;
	private TextView endDate;
	private StyledTintableImageView icon;
	private Circle circle;
	/**
	 * X offset of the divider from the left padding, in pixels; time views are right-aligned to it
	 * and the icon is centred within it.
	 */
	private int dividerPosition;
	/**
	 * Gap in pixels between the divider and the column holding name, track and location.
	 */
	private int dividerPadding;

	/**
	 * Does not call initAttributes, so with this constructor both divider fields stay 0 and the
	 * time views are right-aligned to the left padding edge.
	 */
	public ScheduleLayoutNue(Context context)
	{
		super(context);
	}

	public ScheduleLayoutNue(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public ScheduleLayoutNue(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// The content is inflated and attached to this group before the lookups below, so they
		// find the views it adds.
		LayoutInflater.from(getContext()).inflate(R.layout.element_schedule_nue_content, this);
		name = (TextView) findViewById(R.id.list_name);
		location = (TextView) findViewById(R.id.list_location);
		track = (TextView) findViewById(R.id.list_track);
		startTime = (TextView) findViewById(R.id.list_start_time);
		startDate = (TextView) findViewById(R.id.list_start_date);
		endTime = (TextView) findViewById(R.id.list_end_time);
		endDate = (TextView) findViewById(R.id.list_end_date);
		icon = (StyledTintableImageView) findViewById(R.id.list_item_async_image);
		circle = (Circle) findViewById(R.id.list_track_circle);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		super.onMeasure(widthSpec, heightSpec);

		// The width is the spec size whatever its mode; only the height is computed from the
		// children.
		final int measuredWidth = MeasureSpec.getSize(widthSpec);
		int iconHeight = 0;

		// widthUsed covers left padding, the divider column and the gap; e.g. padding 16, divider
		// 100 and gap 20 leave a 400px row 264px for the name, minus its margins.
		int nameWidth = dividerPosition + dividerPadding + getPaddingLeft();
		measureChildWithMargins(name, widthSpec, nameWidth, heightSpec, 0);
		// Each row adds its measured height, its extra line spacing truncated to int, and its top
		// margin; bottom margins are not counted.
		int leftHeight = name.getMeasuredHeight() + (int) name.getLineSpacingExtra()
				+ ((MarginLayoutParams) name.getLayoutParams()).topMargin;

		// An INVISIBLE icon still reserves its height; only GONE removes it from both passes.
		if (icon.getVisibility() != GONE)
		{
			measureChild(icon, widthSpec, heightSpec);
			iconHeight = icon.getMeasuredHeight();
			iconHeight += ((MarginLayoutParams) icon.getLayoutParams()).topMargin;
		}
		int rightHeight = iconHeight;
		// With an icon, both columns start below the taller of icon and name; e.g. icon 48 and
		// name 44 give 48 for both.
		if (rightHeight > 0)
		{
			rightHeight = Math.max(rightHeight, leftHeight);
			leftHeight = rightHeight;
		}

		final View startTimeView = startTime;
		// UNSPECIFIED lets wrap-content time views take their natural width instead of being
		// capped at the column width.
		final int timeWidthSpec = MeasureSpec.makeMeasureSpec(dividerPosition + getPaddingLeft(), MeasureSpec.UNSPECIFIED);
		// Passing rightHeight as heightUsed stacks each time view below what this column already
		// holds; start and end time always count, the dates only when not GONE.
		measureChildWithMargins(startTimeView, timeWidthSpec, 0, heightSpec, rightHeight);
		rightHeight += startTimeView.getMeasuredHeight() + (int) startTime.getLineSpacingExtra();
		rightHeight += ((MarginLayoutParams) startTime.getLayoutParams()).topMargin;

		final View startDateView = startDate;
		if (startDateView.getVisibility() != GONE)
		{
			measureChildWithMargins(startDateView, timeWidthSpec, 0, heightSpec, rightHeight);
			rightHeight += startDateView.getMeasuredHeight() + (int) startDate.getLineSpacingExtra();
			rightHeight += ((MarginLayoutParams) startDate.getLayoutParams()).topMargin;
		}

		final View endTimeView = endTime;
		measureChildWithMargins(endTimeView, timeWidthSpec, 0, heightSpec, rightHeight);
		rightHeight += endTimeView.getMeasuredHeight() + (int) endTime.getLineSpacingExtra();
		rightHeight += ((MarginLayoutParams) endTime.getLayoutParams()).topMargin;

		final View endDateView = endDate;
		if (endDateView.getVisibility() != GONE)
		{
			measureChildWithMargins(endDateView, timeWidthSpec, 0, heightSpec, rightHeight);
			rightHeight += endDateView.getMeasuredHeight() + (int) endDate.getLineSpacingExtra();
			rightHeight += ((MarginLayoutParams) endDate.getLayoutParams()).topMargin;
		}

		nameWidth = dividerPosition + dividerPadding + getPaddingLeft();
		// Location is measured below the name (or the icon, if taller) with the same
		// right-of-divider width as the name.
		measureChildWithMargins(location, widthSpec, nameWidth, heightSpec, leftHeight);
		leftHeight += location.getMeasuredHeight() + (int) location.getLineSpacingExtra();
		leftHeight += ((MarginLayoutParams) location.getLayoutParams()).topMargin;

		// Track Layout
		if (hasTrack())
		{
			// Track and circle count only when the track text is non-empty; the circle's height is
			// not added because onLayout places it level with the track.
			final View trackView = track;
			nameWidth = dividerPosition + dividerPadding + getPaddingLeft();
			measureChildWithMargins(trackView, widthSpec, nameWidth, heightSpec, leftHeight);
			leftHeight += trackView.getMeasuredHeight() + (int) track.getLineSpacingExtra();
			leftHeight += ((MarginLayoutParams) track.getLayoutParams()).topMargin;

			// Circle
			measureChildWithMargins(circle, widthSpec, nameWidth, heightSpec, leftHeight);

		}

		// Example: a name column of 48+30+20 = 98 and a time column of 48+20+16+20+16 = 120 give
		// 120 plus top and bottom padding.
		final int height = Math.max(leftHeight, rightHeight);
		setMeasuredDimension(measuredWidth, height + getPaddingTop() + getPaddingBottom());
	}

	@Override
	protected void onLayout(boolean changed, final int l, final int t, final int r,
			final int b)
	{
		// Passed as the right edge of the time views, so each ends exactly at the divider.
		final int parentLeft = getPaddingLeft() + dividerPosition;

		// Name, Async Icon
		final Align align = layoutIconAndName(r);

		// Time
		final int topOfTime = align.alignLeftToBottomOfName ? align.bottomOfName : align.bottomOfIcon;
		// Holds the start-time bottom when the icon is not GONE, otherwise the -1 passed in; from
		// here on a value above 0 means track and location are anchored to that y.
		int bottomOfTime = layoutLeftColumn(parentLeft, -1, topOfTime);

		// Location
		{
			// Top of the track/location column: below the name or below the icon, as
			// layoutIconAndName decided.
			final int topOfLastRecord = align.alignRightToBottomOfName ? align.bottomOfName : align.bottomOfIcon;
			MarginLayoutParams circleMarginLayoutParams = (MarginLayoutParams) circle.getLayoutParams();
			MarginLayoutParams trackMarginLayoutParams = (MarginLayoutParams) track.getLayoutParams();

			// Track
			int padTrackTop = trackMarginLayoutParams.topMargin + (int) track.getLineSpacingExtra();
			// topOfTrack includes the track's margin and spacing even when there is no track, so a
			// location placed there gets the same gap.
			final int topOfTrack = topOfLastRecord + padTrackTop;

			// Only anchor to the time column when it ends below the name block
			if (bottomOfTime > 0 && bottomOfTime < name.getMeasuredHeight() + topOfTrack)
			{
				// Example: name 40 and topOfTrack 60 give a threshold of 100; a start-time bottom
				// at 90 drops to -1, one at 110 keeps the anchor.
				bottomOfTime = -1;
			}

			// Same x as the name: left padding plus divider plus gap.
			final int recordLeft = getPaddingLeft() + dividerPadding + dividerPosition;
			if (hasTrack())
			{
				// Center the circle vertically on the track text
				float circleOffset = (track.getMeasuredHeight() - circle.getMeasuredHeight()) / 2.0f;
				int circleTop;
				int trackLeft;

				// Anchored case: the track's bottom sits on bottomOfTime and the circle is offset
				// inside the track's height; e.g. track 20 and circle 10 give offset 5, so the
				// circle top is bottomOfTime - 15.
				if (bottomOfTime > 0)
				{
					// Track bottom lines up with the bottom of the time column
					circleTop = Math.round(bottomOfTime - track.getMeasuredHeight() + circleOffset);
					circle.layout(recordLeft, circleTop,
							recordLeft + circle.getMeasuredWidth(),
							circleTop + circle.getMeasuredHeight());

					// The track starts after the circle's width plus the circle's left and right
					// margins.
					trackLeft = recordLeft + circle.getMeasuredWidth()
							+ circleMarginLayoutParams.leftMargin + circleMarginLayoutParams.rightMargin;

					track.layout(trackLeft, bottomOfTime - track.getMeasuredHeight(),
							trackLeft + track.getMeasuredWidth(),
							bottomOfTime);
				}
				else
				{
					circleTop = Math.round(topOfTrack + circleOffset);
					circle.layout(recordLeft, circleTop,
						recordLeft + circle.getMeasuredWidth(),
						circleTop + circle.getMeasuredHeight());

					trackLeft = recordLeft + circle.getMeasuredWidth()
							+ circleMarginLayoutParams.leftMargin + circleMarginLayoutParams.rightMargin;

					track.layout(trackLeft, topOfTrack,
							trackLeft + track.getMeasuredWidth(),
							topOfTrack + track.getMeasuredHeight());

					// bottomOfTime now holds the track's bottom, so in both branches the location
					// is placed directly under the track.
					bottomOfTime = topOfTrack + track.getMeasuredHeight();
				}
				// Locations
				location.layout(recordLeft, bottomOfTime,
						recordLeft + location.getMeasuredWidth(),
						bottomOfTime + location.getMeasuredHeight());
			}
			else
			{
				// Without a track, an anchored location has its bottom on bottomOfTime; otherwise
				// its top is at topOfTrack.
				if (bottomOfTime > 0)
				{
					location.layout(recordLeft, bottomOfTime - location.getMeasuredHeight(),
							recordLeft + location.getMeasuredWidth(),
							bottomOfTime);
				}
				else
				{
					// Locations
					location.layout(recordLeft, topOfTrack,
							recordLeft + location.getMeasuredWidth(),
							topOfTrack + location.getMeasuredHeight());
				}
			}

		}
	}

	/**
	 * These overrides supply MarginLayoutParams, which measureChildWithMargins and the casts in
	 * onMeasure and onLayout require.
	 */
	@Override
	protected LayoutParams generateDefaultLayoutParams()
	{
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p)
	{
		return new MarginLayoutParams(p);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new MarginLayoutParams(getContext(), attrs);
	}

	/**
	 * Initializes the attributes, using the given context/attribute set.
	 * For internal use only.
	 *
	 * @param context the Context the ScheduleLayout is running in, through which it can
	 *                access the current theme, resources, etc.
	 * @param attrs   The attributes of the XML tag that is inflating the ScheduleLayout.
	 */
	private void initAttributes(Context context, AttributeSet attrs)
	{
		// Index 1 of the styleable gives the divider position and index 0 the padding; the
		// defaults 100 and 20 are raw pixels, not dp.
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScheduleLayoutNue);

		dividerPosition = a.getDimensionPixelOffset(1, 100);
		dividerPadding = a.getDimensionPixelOffset(0, 20);

		// The TypedArray must be recycled once read and is not used after this.
		a.recycle();
	}

	private boolean hasTrack()
	{
		// A null or empty track text means no track: track and circle are then neither measured
		// nor laid out, and the location takes the track's place.
		return !TextUtils.isEmpty(track.getText());
	}

	// Lays out the icon (centered in the column left of the divider) and the name
	// (right of the divider). The shorter of the two is vertically centered against
	// the taller one.
	Align layoutIconAndName(int right)
	{
		// The top vertical position.
		int topOfFirstRecord = getPaddingTop();
		final Align align = new Align();
		// Uses the icon's height as its width to centre it in the divider column: divider 100 and
		// icon 48 give a 26px side margin, so the icon spans 26 to 74 past the left padding.
		final int sideMargin = Math.round((this.dividerPosition - icon.getMeasuredHeight()) / 2.0f);
		final int asyncLeft = getPaddingLeft() + sideMargin;
		final int asyncRight = asyncLeft + icon.getMeasuredHeight();
		boolean wrapping = false;
		int bottomOfTopOfRecord;
		int bottomOfBottomOfRecord;
		if (icon.getVisibility() != GONE)
		{
			// When the icon is taller than the name, the icon sits at the top padding and the name
			// is centred on it; otherwise the name sits at the top and the icon is centred on the
			// name.
			wrapping = icon.getMeasuredHeight() > name.getMeasuredHeight();
			if (wrapping)
			{
				bottomOfTopOfRecord = topOfFirstRecord;
				bottomOfBottomOfRecord = bottomOfTopOfRecord + icon.getMeasuredHeight();
				icon.layout(asyncLeft, bottomOfTopOfRecord, asyncRight, bottomOfBottomOfRecord);
				align.bottomOfIcon = topOfFirstRecord + icon.getMeasuredHeight();
				// Example: top padding 8, icon 48 and name 30 give a name top of round(8+24) -
				// round(15) = 17 and a name bottom of 47, while the icon ends at 56.
				float fTitle = getPaddingTop() + icon.getMeasuredHeight() / 2.0f;
				int iTitle = Math.round(fTitle);
				float fName = name.getMeasuredHeight() / 2.0f;
				int iName = Math.round(fName);
				// Vertically center name space.
				topOfFirstRecord = iTitle - iName;

				// For a VISIBLE icon these flags are provisional; the check after both views are
				// placed overwrites them.
				align.alignRightToBottomOfName = true;
				align.alignLeftToBottomOfName = false;
			}
			else
			{
				align.alignRightToBottomOfName = true;
				align.alignLeftToBottomOfName = true;
			}
		}
		else
		{
			// With the icon GONE its bottom is the top padding, so the time views start there
			// while the track/location column starts below the name.
			align.bottomOfIcon = topOfFirstRecord;
			align.alignRightToBottomOfName = true;
			align.alignLeftToBottomOfName = false;
		}
		topOfFirstRecord = Math.max(topOfFirstRecord, getPaddingTop());
		final int left = getPaddingLeft() + dividerPosition + dividerPadding;
		// The name's right edge is clamped to the r passed in from onLayout.
		int finalRight = Math.min(left + name.getMeasuredWidth(), right);
		name.layout(left, topOfFirstRecord, finalRight, topOfFirstRecord + name.getMeasuredHeight());
		align.bottomOfName = topOfFirstRecord + name.getMeasuredHeight();
		// Example: top padding 8, name 40 and icon 24 give an icon top of round(8+20) - 12 = 16
		// and a bottom of 40; an INVISIBLE icon is not laid out here and bottomOfIcon stays 0.
		if (!wrapping && icon.getVisibility() == VISIBLE)
		{
			float fTitle = getPaddingTop() + name.getMeasuredHeight() / 2.0f;
			int iTitle = Math.round(fTitle);
			float fIcon = icon.getMeasuredHeight() / 2.0f;
			int iIcon = Math.round(fIcon);
			topOfFirstRecord = iTitle - iIcon;
			icon.layout(asyncLeft, topOfFirstRecord, asyncRight, topOfFirstRecord + icon.getMeasuredHeight());
			align.bottomOfIcon = topOfFirstRecord + icon.getMeasuredHeight();
		}

		// For a visible icon only the lower bottom matters: name 48 over icon 40 makes both
		// columns follow the name, while the taller-icon case above (47 vs 56) makes both follow
		// the icon.
		if (align.bottomOfName > align.bottomOfIcon && icon.getVisibility() == VISIBLE)
		{
			align.alignLeftToBottomOfName = true;
			align.alignRightToBottomOfName = true;
		}
		else if (icon.getVisibility() == VISIBLE)
		{
			align.alignLeftToBottomOfName = false;
			align.alignRightToBottomOfName = false;
		}
		return align;
	}

	// Time record
	private int layoutLeftColumn(final int right, int trackTop, int topOfTime)
	{
		// Start time
		final View startTimeView = startTime;
		// bottomOfTopOfRecord carries the running top y down the column, and
		// bottomOfBottomOfRecord holds each view's left x, found by right-aligning it to right.
		int bottomOfTopOfRecord;
		int bottomOfBottomOfRecord;
		MarginLayoutParams marginLayoutParams = (MarginLayoutParams) startTimeView.getLayoutParams();
		int padTimeTop = marginLayoutParams.topMargin + (int) startTime.getLineSpacingExtra();
		bottomOfTopOfRecord = topOfTime + padTimeTop;
		bottomOfBottomOfRecord = right - startTimeView.getMeasuredWidth();

		startTimeView.layout(bottomOfBottomOfRecord, bottomOfTopOfRecord,
				right, bottomOfTopOfRecord + startTimeView.getMeasuredHeight());
		// The value returned is the start-time bottom only when the icon is not GONE; a GONE icon
		// leaves the caller's trackTop unchanged.
		if (icon.getVisibility() != GONE)
		{
			float fTitle = startTime.getMeasuredHeight() + bottomOfTopOfRecord;
			trackTop = Math.round(fTitle);
		}
		bottomOfTopOfRecord += startTimeView.getMeasuredHeight();

		// Start date
		final View startDateView = startDate;
		// A GONE date takes no space and the next view moves up; start and end time are always
		// placed.
		if (startDateView.getVisibility() != GONE)
		{
			marginLayoutParams = (MarginLayoutParams) startDateView.getLayoutParams();
			int padDateStartTop = marginLayoutParams.topMargin + (int) startDate.getLineSpacingExtra();
			bottomOfTopOfRecord = bottomOfTopOfRecord + padDateStartTop;
			bottomOfBottomOfRecord = right - startDateView.getMeasuredWidth();
			startDateView.layout(bottomOfBottomOfRecord, bottomOfTopOfRecord,
					right, bottomOfTopOfRecord + startDateView.getMeasuredHeight());
			bottomOfTopOfRecord += startDateView.getMeasuredHeight();
		}

		// End time
		final View endTimeView = endTime;
		marginLayoutParams = (MarginLayoutParams) endTimeView.getLayoutParams();
		int padTimeEndTop = marginLayoutParams.topMargin + (int) endTime.getLineSpacingExtra();
		bottomOfTopOfRecord = bottomOfTopOfRecord + padTimeEndTop;
		bottomOfBottomOfRecord = right - endTimeView.getMeasuredWidth();
		endTimeView.layout(bottomOfBottomOfRecord, bottomOfTopOfRecord,
				right, bottomOfTopOfRecord + endTimeView.getMeasuredHeight());
		bottomOfTopOfRecord += endTimeView.getMeasuredHeight();

		// End date
		final View endDateView = endDate;
		if (endDateView.getVisibility() != GONE)
		{
			marginLayoutParams = (MarginLayoutParams) endDateView.getLayoutParams();
			int padDateEndView = marginLayoutParams.topMargin + (int) endDate.getLineSpacingExtra();
			bottomOfTopOfRecord = bottomOfTopOfRecord + padDateEndView;
			bottomOfBottomOfRecord = right - endDateView.getMeasuredWidth();
			endDateView.layout(bottomOfBottomOfRecord, bottomOfTopOfRecord,
					right, bottomOfTopOfRecord + endDateView.getMeasuredHeight());
		}

		return trackTop;
	}

	/**
	 * A object that keeps track of the re-align states of the icon and name.
	 */
	private class Align
	{
		/**
		 * bottomOfIcon and bottomOfName are the laid-out bottoms that onLayout starts the lower
		 * views from.
		 */
		int bottomOfIcon;
		int bottomOfName;
		/**
		 * In onLayout, alignLeftToBottomOfName picks the top of the time views and
		 * alignRightToBottomOfName the top of the track/location column; true means below the
		 * name, false below the icon.
		 */
		boolean alignLeftToBottomOfName;
		boolean alignRightToBottomOfName;
	}
}
