package com.pelnenix.bearing.client.eventguide.myschedule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledLinearLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Header for one hour block of the schedule. The current-time indicator is shown only when the
 * block's date is today, its hour is the current hour, and the current time falls in the
 * on-the-hour interval; otherwise it is set to GONE.
 */
public class ScheduleItemHeaderLayout extends StyledLinearLayout {
    private final boolean DEBUG = false;
    /**
     * The UI indicator view which represents the current time. If this element is in the view it
     * might display and hide itself depending on the current time.
     */
    View indicator;

    /**
     * The hour of the day we're referring to, as a String. For example, this might be
     * <code>12am</code>
     */
    String hour;
    /**
     * This is the date, always in the format <code>YYYY-MM-DD</code>
     */
    String date;
    /**
     * The time zone associated with this hour block and date.
     */
    TimeZone tz;
    /**
     * Holds the date of <code>date</code> at the hour of <code>hour</code>. Used to compare
     * against the current time to determine how to display the contents of this header.
     */
    private Calendar markerTime;

    /**
     * Constructor for <code>ScheduleItemHeaderLayout</code>. Before this object is useful to
     * anyone, callers should call <code>initWithTime()</code> with the correct information.
     */
    public ScheduleItemHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHour(String hour) {
        this.hour = hour;
    }

    public void setTz(TimeZone tz) {
        this.tz = tz;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Finishes initializing this UI hour block. This method must be called (normally by the
     * adapter) to make this UI hour block work correctly. It stores some data as markers to make
     * calculations easier later based on the time of day. Specifically, this calls <code>
     * DateUtility.stringToDate()</code> on the parameters you pass in and stores the value
     * internally for convenience.
     *
     * @param hour As a string, such as <code>12am</code>
     * @param date As a date value in the format <code>YYYY-MM-DD</code>
     * @param tz   The time zone which is associated with this hour's events
     */
    public void initWithTime(String hour, String date, TimeZone tz) {
        this.setTz(tz);
        this.setDate(date);
        this.setHour(hour);
        this.markerTime = Calendar.getInstance();
        // The date and hour are joined and parsed in tz with the pattern "yyyy-MM-dd h a", so a
        // date of YYYY-MM-DD and an hour of 12am gives "YYYY-MM-DD 12am". The hour string must
        // match "h a" for this parse.
        Date markerDate = DateUtility.stringToDate("yyyy-MM-dd h a", String.format("%s %s", date, hour), tz);
        this.markerTime.setTime(markerDate);

        // Applies the indicator state right away. The indicator must already be found by
        // onFinishInflate, because setupCurrentTimeIndicator dereferences it on every path.
        update(Calendar.getInstance());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Looked up once after inflation; the layout must contain this id for update() to work.
        this.indicator = this.findViewById(R.id.cc_my_schedule_card_current_time_indicator);
    }

    /**
     * Updates this UI component with the given current time.
     */
    public void update(Calendar now) {
        setupCurrentTimeIndicator(now);
    }

    /**
     * Runs up to three checks in order: the day, then the hour of markerTime, then the interval
     * within the hour taken from now. Each failing check leaves the indicator GONE.
     */
    void setupCurrentTimeIndicator(Calendar now) {
        // only proceed if this present schedule item header is for 'today'
        // YYYY-MM-DD
        if (!DateUtility.isToday(this.date,
                                 this.tz)) {
            this.indicator.setVisibility(View.GONE);
            return;
        }

        // show/hide the current time indicator if we should hide it
        boolean hideIt = !DateUtility.isCurrentHour(this.markerTime);
        int indicatorVisibility = View.GONE;

        if (hideIt) {
            this.indicator.setVisibility(indicatorVisibility);
        } else {
            // First, default to hiding the indicator. The default
            // code assumes that the current time is not exactly on the hour.
            int visibilityToUse = View.GONE;

            // show the indicator only while the current time is in the on-the-hour interval
            hideIt = !(DateUtility.getTimeInterval(now) == ScheduleItem.TimeInterval.INTERVAL_00);
            if (!hideIt) {
                visibilityToUse = View.VISIBLE;
            }

            this.indicator.setVisibility(visibilityToUse);
        }
    }
}
