/*
 * Wraps one flight entry of the travel JSON and turns it into rows for a detail list: a header
 * carrying the icon and departure time, followed by one labelled item per field that has a value.
 * The inherited helpers drop empty strings and missing or unparseable times, so the list can be as
 * short as the header alone. Flights order by departure instant, so sorted lists run earliest
 * first.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Represents data about a flight.
 */
public class FlightItinerary extends TravelData implements Comparable<FlightItinerary> {

    @Override
    public List<Object> generateDetailedListItem() {
        List<Object> list = new ArrayList<Object>();

        list.add(new TravelDataViewHeaderItem.Builder()
                .icon(getIcon())
                .date(getCalendarFromKey("departing_datetime"))
                .build()
        );

        addTravelDataViewItemTypeString(list, "passenger_name", R.string.travel_data_flight_passenger_name);
        addTravelDataViewItemTypeString(list, "airline_name", R.string.travel_data_flight_airline);
        addTravelDataViewItemTypeString(list, "number", R.string.travel_data_flight_flight_number);
        addTravelDataViewItemTypeString(list, "confirmation", R.string.travel_data_flight_confirmation_number);

        // item type 0 shows the date, 1 the time
        addTravelDataViewItemTypeString(list, "departing_location", R.string.travel_data_flight_departing_from);
        // The same departure value is added twice, once per display type, so date and time appear
        // as separate rows; if it fails to parse, both rows are skipped and the header gets a null
        // date.
        addTravelDataViewItemTypeCalendar(list, "departing_datetime", R.string.travel_data_flight_departure_date, 0);
        addTravelDataViewItemTypeCalendar(list, "departing_datetime", R.string.travel_data_flight_departure_time, 1);

        addTravelDataViewItemTypeString(list, "arriving_location", R.string.travel_data_flight_arriving_to);
        addTravelDataViewItemTypeCalendar(list, "arriving_datetime", R.string.travel_data_flight_arrival_date, 0);
        addTravelDataViewItemTypeCalendar(list, "arriving_datetime", R.string.travel_data_flight_arrival_time, 1);

        addTravelDataViewItemTypeString(list, "class", R.string.travel_data_flight_class);
        addTravelDataViewItemTypeString(list, "seat", R.string.travel_data_flight_seat_number);
        addTravelDataViewItemTypeString(list, "note", R.string.travel_data_flight_passenger_note);

        return list;
    }

    @Override
    public int compareTo(FlightItinerary other) {
        Calendar ourDate = this.getCalendarFromKey("departing_datetime");
        Calendar otherDate = other.getCalendarFromKey("departing_datetime");
        // Flights without a departure time sort after all dated ones, and two undated flights
        // compare equal. Calendar.compareTo compares instants, so a departure at 10:00+02:00
        // counts as earlier than one at 09:00+00:00.
        if(ourDate == null && otherDate != null){
            return 1;
        } else if(ourDate != null && otherDate == null){
            return -1;
        } else if(ourDate == null && otherDate == null){
            return 0;
        }
        return ourDate.compareTo(otherDate);
    }

    public int getIcon() {
        return R.drawable.travel_icon;
    }
}
