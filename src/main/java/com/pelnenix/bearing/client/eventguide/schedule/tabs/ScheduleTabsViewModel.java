package com.pelnenix.bearing.client.eventguide.schedule.tabs;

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

    public void refreshTabs() {
        List<ScheduleTab> tempList = new ArrayList<>();

        if (!event.featureEnabled(Event.Feature.HIDE_EVENT_SCHEDULE)) {
            tempList.add(new ScheduleListTab());
        }

        if (event.isMyScheduleEnabled()) {
            tempList.add(new MyScheduleTab(event));
        }

        tabs = tempList;
    }

    public ScheduleTab getTab(int position) {
        if (position < 0 || position >= tabs.size()) {
            return null;
        }

        return tabs.get(position);
    }

    public int getTabIndex(int tabId) {
        ScheduleTab tab;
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
