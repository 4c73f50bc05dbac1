package com.pelnenix.bearing.client.eventguide.controller.attendeelist.model;

import android.arch.paging.PagedList;

/**
 * A page list of the attendee directory with the state its loading ended in ("success", or why the list is empty
 * or partial).
 */
public class AttendeeListLoadingResult {

    public final PagedList<AttendeeListItem> attendeeList;
    public final String loadingStateMessage;

    public AttendeeListLoadingResult(PagedList<AttendeeListItem> attendeeList, String loadingStateMessage) {
        this.attendeeList = attendeeList;
        this.loadingStateMessage = loadingStateMessage;
    }

    public boolean isSuccess() {
        return "success".equals(loadingStateMessage);
    }
}
