package com.pelnenix.bearing.client.eventguide.guide.viewmodel;

import com.pelnenix.bearing.client.model.Event;

/**
 * The event's name and icon at the top of the guide home.
 */
public class EventLockupViewModel {

    private final String eventName;
    private final String eventIconUrl;

    public EventLockupViewModel(Event event) {
        eventName = event.getName();
        eventIconUrl = event.getIconUrl();
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventIconUrl() {
        return eventIconUrl;
    }
}
