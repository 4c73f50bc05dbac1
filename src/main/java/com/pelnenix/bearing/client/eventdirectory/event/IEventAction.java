/*
 * Receives open and delete requests from event rows in the event list.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import com.pelnenix.bearing.client.model.LightWeightEvent;

public interface IEventAction {
    void deleteEvent(LightWeightEvent item);
    void openEvent(LightWeightEvent event, boolean hasDownloaded);
}
