/*
 * Builds the list of calendar days an event covers, one Date per day from its start to its end,
 * computed in the selected event's time zone. A non-append load rebuilds the list from scratch
 * between didStartLoad and didFinishLoad. The count, item and empty checks all read that list.
 */
package com.pelnenix.bearing.client.eventguide.model.list;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Model for looping through all the days a particular event spans.
 *
 */
public class EventDatesModel extends Model<List<Date>> {

    private static final String TAG = EventDatesModel.class.toString();

    /**
     * Null until the first load, which getCount reports as 0.
     */
    private List<Date> _dates = null;
    private Event _selectedEvent;

    public EventDatesModel(Event selectedEvent) {
        super();

        _selectedEvent = selectedEvent;
    }

    public List<Date> getData() {
        return _dates;
    }

    @Override
    public int getCount() {
        return (getData() != null ? getData().size() : 0);
    }

    @Override
    public Object getItem(int index) {
        return ((getCount() > index) ? getData().get(index) : null);
    }

    @Override
    public boolean isEmpty() {
        return (getCount() == 0);
    }

    @Override
    public void loadWithMore(boolean isAppend) {
        // Append loads do nothing; the whole range is always built in one pass.
        if (!isAppend) {
            didStartLoad();

            // A fresh list on each reload; if the event or time zone is missing it stays empty,
            // but the load still finishes.
            _dates = new ArrayList<Date>();
            TimeZone eventTZ = Event.getSelectedEventTimeZone();

            if (eventTZ != null && _selectedEvent != null) {
                Calendar startCal = Calendar.getInstance(eventTZ);
                startCal.setTime(_selectedEvent.getStartDate());

                Calendar endCal = Calendar.getInstance(eventTZ);
                endCal.setTime(_selectedEvent.getEndDate());

                // compareTo < 1 means start <= end, so the end day is inclusive. With a start at
                // 9:00 on day 1 and an end at 17:00 on day 3, the loop yields three dates at 9:00;
                // with an end at 8:00 on day 3 it yields two.
                while (startCal.compareTo(endCal) < 1) {
                    _dates.add(startCal.getTime());
                    // Adding a day in the event's calendar rolls over month ends and keeps the
                    // start's time of day.
                    startCal.add(Calendar.DAY_OF_MONTH, 1);
                }
            } else {
                CCLogger.warn(TAG, "loadWithMore", "Unable to load event dates model - selected event or time zone is undefined. selectedEvent = " + _selectedEvent + ", eventTZ = " + eventTZ);
            }

            didFinishLoad();
        }
    }
}
