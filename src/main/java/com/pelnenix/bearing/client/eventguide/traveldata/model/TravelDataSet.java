/*
 * Holds the result of one travel-data load: sorted flights, sorted lodging reservations and the
 * last sync time, set once through the nested Builder and read through getters. Fields the builder
 * never received stay null, and lists are kept as the same references passed in.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import java.util.Calendar;
import java.util.List;

public class TravelDataSet {

    private List<FlightItinerary> flights;
    private List<LodgingReservation> hotels;
    private Calendar lastUpdatedAt;
    
    private TravelDataSet(Builder builder){
        this.flights = builder.flights;
        this.hotels = builder.hotels;
        this.lastUpdatedAt = builder.lastUpdatedAt;
    }
    
    /**
     * 
     * @return number of 'kinds' of traveldata elements not the total number of actual elements
     */
    public int getNumOfKind(){
        // Counts non-empty categories, from 0 to 2: for example, three flights and no hotels give
        // 1, since null and empty lists both add nothing.
        int num = 0;
        if(flights != null && flights.size() > 0){
            ++num;
        }
        if(hotels != null && hotels.size() > 0){
            ++num;
        }
        return num;
    }

    public List<FlightItinerary> getFlights() {
        return flights;
    }

    public List<LodgingReservation> getHotels() {
        return hotels;
    }
    
    public Calendar getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    /**
     * Builder with chainable setters for a TravelDataSet.
     */
    public static class Builder{
        private List<FlightItinerary> flights;
        private List<LodgingReservation> hotels;
        private Calendar lastUpdatedAt;
        
        public Builder(){}
        
        /**
         * Each call makes a new set from the builder's current fields, so one builder can produce
         * several sets sharing the same lists.
         */
        public TravelDataSet build(){
            return new TravelDataSet(this);
        }

        public Builder flights(List<FlightItinerary> flights) {
            this.flights = flights;
            return this;
        }

        public Builder hotels(List<LodgingReservation> hotels) {
            this.hotels = hotels;
            return this;
        }

        public Builder lastUpdatedAt(Calendar c) {
            this.lastUpdatedAt = c;
            return this;
        }
    }
}
