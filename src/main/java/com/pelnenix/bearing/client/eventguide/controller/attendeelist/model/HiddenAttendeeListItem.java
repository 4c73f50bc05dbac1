package com.pelnenix.bearing.client.eventguide.controller.attendeelist.model;

/**
 * The row closing the attendee directory that tells some attendees are not listed.
 */
public final class HiddenAttendeeListItem extends AttendeeListItem {

    public static final HiddenAttendeeListItem instance = new HiddenAttendeeListItem();

    private HiddenAttendeeListItem() {
        super(new Builder());
    }
}
