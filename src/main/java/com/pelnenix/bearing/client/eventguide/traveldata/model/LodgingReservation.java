/*
 * Wraps one lodging entry of the travel JSON and builds its detail rows: a header with the hotel
 * icon and check-in time, then one labelled item for each field present. Check-in and check-out
 * both use display type 0 only, so just their dates are shown. Reservations order by check-in
 * instant.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Represents data about a lodging reservation.
 */
public class LodgingReservation extends TravelData implements Comparable<LodgingReservation> {

    @Override
    public List<Object> generateDetailedListItem() {
        List<Object> list = new ArrayList<Object>();

        list.add(new TravelDataViewHeaderItem.Builder()
                .icon(getIcon())
                .date(getCalendarFromKey("check_in"))
                .build());

        // Rows appear in call order, so reordering these calls reorders the detail list.
        addTravelDataViewItemTypeString(list, "guest_name", R.string.travel_data_hotel_guest_name);
        addTravelDataViewItemTypeString(list, "confirmation", R.string.travel_data_hotel_booking_confirmation_number);
        addTravelDataViewItemTypeString(list, "lodging_name", R.string.travel_data_hotel_name);
        addTravelDataViewItemTypeString(list, "address", R.string.travel_data_hotel_address);
        addTravelDataViewItemTypeString(list, "phone_number", R.string.travel_data_hotel_phone);
        addTravelDataViewItemTypeCalendar(list, "check_in", R.string.travel_data_hotel_checkin_date, 0);
        addTravelDataViewItemTypeCalendar(list, "check_out", R.string.travel_data_hotel_checkout_date, 0);
        addTravelDataViewItemTypeString(list, "room_type", R.string.travel_data_hotel_room_type);
        addTravelDataViewItemTypeString(list, "roommate", R.string.travel_data_hotel_roommate);

        return list;
    }

    @Override
    public int compareTo(LodgingReservation other) {
        // Missing check-in dates sort last and tie with each other, so the stable Collections.sort
        // keeps undated reservations in their original relative order after the dated ones.
        Calendar ourDate = this.getCalendarFromKey("check_in");
        Calendar otherDate = other.getCalendarFromKey("check_in");
        if(ourDate == null && otherDate != null){
            return 1;
        } else if(ourDate != null && otherDate == null){
            return -1;
        } else if(ourDate == null && otherDate == null){
            return 0;
        }
        return ourDate.compareTo(otherDate);
    }

    /**
     * Also passed to the header built in generateDetailedListItem.
     */
    public int getIcon() {
        return R.drawable.hotel_icon;
    }
}
