package com.pelnenix.bearing.client.eventguide.traveldata.model;

import java.util.List;

/**
 * A piece of the attendee's travel data (a flight, a lodging reservation) as the travel data screen lists it.
 */
public interface ITravelData {

    /**
     * @return the rows of its detail: a header (TravelDataViewHeaderItem) then its fields (TravelDataViewItem), all
     * Parcelable (the screen hands them on in its arguments)
     */
    @SuppressWarnings("rawtypes")
    List generateDetailedListItem();
}
