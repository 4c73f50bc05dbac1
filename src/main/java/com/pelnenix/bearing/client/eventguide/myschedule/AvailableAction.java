package com.pelnenix.bearing.client.eventguide.myschedule;

/**
 * What the user can do with a session and the schedule.
 */
public enum AvailableAction {
    ADD_TO_SCHEDULE,
    REMOVE_FROM_SCHEDULE,
    NO_AVAILABLE_ACTION
}
