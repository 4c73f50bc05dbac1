package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Told when a button of an attendee's or contact's detail page is tapped: 0 note, 1 message, 2 share contact,
 * 3 meeting.
 */
public interface ContactablePersonDetailMainCallback {

    void bottomButtonClicked(int which);
}
