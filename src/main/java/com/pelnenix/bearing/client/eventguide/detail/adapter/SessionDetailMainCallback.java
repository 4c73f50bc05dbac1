package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Told when a button of a session's detail page is tapped: 0 note, 1 reminder, 2 schedule, 3 bookmark, 4 photo.
 */
public interface SessionDetailMainCallback {

    void bottomButtonClicked(int which);
}
