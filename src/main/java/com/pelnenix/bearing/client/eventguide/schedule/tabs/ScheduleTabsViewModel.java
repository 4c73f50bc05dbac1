/*
 * Builds the ordered list of schedule tabs for one event from its feature flags, and answers
 * lookups by position and by tab id. The list is computed in the constructor and recomputed only
 * when refreshTabs is called. Callers must therefore refresh after the event's settings change.
 */
package com.pelnenix.bearing.client.eventguide.schedule.tabs;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.MyScheduleTab;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleListTab;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleTab;
import com.pelnenix.bearing.client.model.Event;

import java.util.ArrayList;
import java.util.List;

public class ScheduleTabsViewModel {

    private List<ScheduleTab> tabs = new ArrayList<>();
    protected Event event;

    public ScheduleTabsViewModel(Event event) {
        this.event = event;
        refreshTabs();
    }

    public List<ScheduleTab> getTabs() {
        return tabs;
    }

    /**
     * Builds into a new list and swaps it in at the end, so a list returned earlier by getTabs is
     * left unchanged. The order is fixed: full schedule, then my schedule, then invitations. For
     * example, with the schedule hidden and only my schedule enabled, the single tab sits at index
     * 0.
     */
    public void refreshTabs() {
        List<ScheduleTab> tempList = new ArrayList<>();

        if (!event.featureEnabled(Event.Feature.HIDE_EVENT_SCHEDULE)) {
            tempList.add(new ScheduleListTab());
        }

        if (event.isMyScheduleEnabled()) {
            tempList.add(new MyScheduleTab(event));
        }

        // The invitations tab needs both the app-wide attendee_appointments flag and the event's
        // own ATTENDEE_APPOINTMENTS feature.
        if (ApplicationSettings.isFeatureEnabled("attendee_appointments") && event.featureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
            tempList.add(new ScheduleTab(R.id.invitations_tab, R.string.profile_nav_appointments, true, "nx://invitations") { });
        }

        tabs = tempList;
    }

    /**
     * Out-of-range positions, including any position on an empty list, return null instead of
     * throwing.
     */
    public ScheduleTab getTab(int position) {
        if (position < 0 || position >= tabs.size()) {
            return null;
        }

        return tabs.get(position);
    }

    public int getTabIndex(int tabId) {
        ScheduleTab tab;
        // When no tab has the requested id, the method returns -2.
        int index = -2;

        for (int i = 0; i < tabs.size(); i++) {
            tab = tabs.get(i);
            if (tab.getTabId() == tabId) {
                index = i;
                break;
            }
        }

        return index;
    }

    public int getTabsCount() {
        return tabs.size();
    }

}
