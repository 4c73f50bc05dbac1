package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * Whether the user's schedule was changed by an edit screen since the schedule last looked.
 */
public class MyScheduleUpdateStatus {

    private static final MyScheduleUpdateStatus INSTANCE = new MyScheduleUpdateStatus();

    private volatile boolean updated;

    public static MyScheduleUpdateStatus getInstance() {
        return INSTANCE;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }
}
