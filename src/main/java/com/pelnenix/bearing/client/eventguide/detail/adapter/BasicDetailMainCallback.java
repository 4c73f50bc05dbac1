package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Told when a button of a detail page's head is tapped: 0 note, 1 bookmark.
 */
public interface BasicDetailMainCallback {

    void bottomButtonClicked(int which);
}
