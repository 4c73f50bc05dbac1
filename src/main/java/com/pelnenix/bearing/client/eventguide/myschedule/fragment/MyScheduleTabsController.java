/*
 * Builds the day tabs of the user's schedule. An EventDatesModel of the active event feeds a
 * SchedulePageAdapter that makes one MyScheduleListFragment page per date, and the TabLayout
 * mirrors the pager. Dates are compared and shown in the event's time zone, or in the device's
 * zone when there is no event.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.model.list.EventDatesModel;
import com.pelnenix.bearing.client.eventguide.myschedule.adapter.SchedulePageAdapter;
import com.pelnenix.bearing.client.model.Event;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The user's schedule with a tab for each day of the event; a day shows its hours ({@link MyScheduleListFragment}).
 * Opens on today when the event is on.
 */
public class MyScheduleTabsController extends Fragment {

    private EventDatesModel datesModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_my_schedule_tabs, container, false);
        ViewPager pager = (ViewPager) view.findViewById(R.id.my_schedule_pager);
        TabLayout tabs = (TabLayout) view.findViewById(R.id.my_schedule_day_tabs);

        Event event = ActiveEventHelper.getActiveEvent(this);
        datesModel = new EventDatesModel(event);
        SchedulePageAdapter adapter = new SchedulePageAdapter(this, pager, MyScheduleListFragment.class, datesModel, 0);
        TimeZone timeZone = event != null ? TimeZone.getTimeZone(event.getTimeZone()) : TimeZone.getDefault();
        adapter.setTimeZone(timeZone);
        // The dates are loaded before the pager gets the adapter and before todayIndex counts
        // them.
        datesModel.loadWithMore(false);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(adapter);
        tabs.setupWithViewPager(pager);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        // For example, for a three-day event whose second day is today in the event's zone, the
        // pager opens on page 1.
        pager.setCurrentItem(todayIndex(timeZone));
        return view;
    }

    private int todayIndex(TimeZone timeZone) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(timeZone);
        String today = day.format(new Date());
        // Today and each date are formatted with the same zone, so a date matches by its calendar
        // day whatever its time.
        for (int i = 0; i < datesModel.getCount(); i++) {
            if (today.equals(day.format((Date) datesModel.getItem(i)))) {
                return i;
            }
        }
        // Before or after the event no date matches, and the first day is shown.
        return 0;
    }
}
