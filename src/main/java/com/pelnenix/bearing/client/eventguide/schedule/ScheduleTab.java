/*
 * Holds the fixed settings of one schedule tab: its id, its title string resource, whether it
 * supports the add button, and the URL placed in the activity intent when it is selected.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

public abstract class ScheduleTab {

    private final int titleId;
    private final boolean addButtonSupported;
    protected final String nxUrl;
    protected final int tabId;

    protected ScheduleTab(int tabId, int titleId, boolean addButtonSupported, String nxUrl) {
        this.titleId = titleId;
        this.addButtonSupported = addButtonSupported;
        this.nxUrl = nxUrl;
        this.tabId = tabId;
    }

    public boolean isAddButtonSupported() {
        return addButtonSupported;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getTabId() {
        return tabId;
    }

    public String getNxUrl() {
        return nxUrl;
    }
}
