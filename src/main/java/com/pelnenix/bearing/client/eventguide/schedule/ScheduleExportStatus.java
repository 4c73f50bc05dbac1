package com.pelnenix.bearing.client.eventguide.schedule;

/**
 * Whether the user's schedule can be exported to the device calendar.
 */
public enum ScheduleExportStatus {
    /** there are items, all with dates */
    VALID,
    /** nothing to export */
    EMPTY,
    /** an item lacks its start or end date */
    INVALID_DATE
}
