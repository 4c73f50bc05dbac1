package com.pelnenix.bearing.client.eventguide.myschedule.fragment;

/**
 * Bits of the status an edit screen hands back for a schedule item (with those of {@code ScheduleItem.Status}).
 */
public enum ListItemStatus {
    UserEditedItem(8);

    private final int value;

    ListItemStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
