/*
 * Reads the stored travel attachment for one event off the main thread and turns it into a
 * TravelDataSet. loadInBackground queries the attachment content provider for the event's travel
 * kind, parses the first row's JSON into flight and lodging objects, sorts each list by its start
 * time and parses the last-sync stamp. Any step that finds nothing or fails leaves the matching
 * builder field unset, so callers always get a set, possibly with null lists and a null date.
 * onStartLoading decides whether to reuse the data field or start a new load.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loading the travel data from the database in a background thread.
 */
public class TravelDataAsyncTaskLoader extends AsyncTaskLoader<TravelDataSet> {

    String eventOid;
    /**
     * Cached result handed out by onStartLoading; while it is null, every start triggers a fresh
     * load.
     */
    TravelDataSet data;

    public TravelDataAsyncTaskLoader(Context context, String eventOid) {
        super(context);
        this.eventOid = eventOid;
    }

    @Override
    public TravelDataSet loadInBackground() {

        TravelDataSet.Builder builder = new TravelDataSet.Builder();

        String[] projection = {
                "content",
                "last_sync"
            };

        Cursor cursor = null;
        try{
            cursor = AttachmentsContentProvider.defaultQuery(
                    getContext().getContentResolver(), 
                    eventOid, 
                    "traveldata; v1", 
                    projection, 
                    true);
            // Only the first matching row is read; a null cursor or a cursor with no rows yields
            // an empty set.
            if (cursor != null && cursor.moveToFirst()) {
                try {
                    int contentCol = cursor.getColumnIndex("content");
                    JSONObject obj = JSONObjectInstrumentation.init(cursor.getString(contentCol));

                    JSONArray flightArray = obj.optJSONArray("flight_itineraries");
                    // Arrays that are missing or empty leave flights unset rather than an empty
                    // list, which getNumOfKind treats the same way. An element that is not an
                    // object gives a flight with null content, which sorts last.
                    if(flightArray != null && flightArray.length() > 0){
                        List<FlightItinerary> flights = new ArrayList<FlightItinerary>( flightArray.length() );
                        for (int i = 0; i < flightArray.length(); i++) {
                            FlightItinerary flight = new FlightItinerary();
                            flight.setContent(flightArray.optJSONObject(i));
                            flights.add(flight);
                        }
                        Collections.sort(flights);
                        builder.flights(flights);
                    }

                    JSONArray hotelArray = obj.optJSONArray("lodging_reservations");
                    if(hotelArray != null && hotelArray.length() > 0){
                        List<LodgingReservation> lodgings = new ArrayList<LodgingReservation>( hotelArray.length() );
                        for (int i = 0; i < hotelArray.length(); i++) {
                            LodgingReservation lodging = new LodgingReservation();
                            lodging.setContent(hotelArray.optJSONObject(i));
                            lodgings.add(lodging);
                        }
                        Collections.sort(lodgings);
                        builder.hotels(lodgings);
                    }
                    
                    String lastSyncAt = cursor.getString(cursor.getColumnIndex("last_sync"));
                    // The stamp uses the same offset-bearing pattern as
                    // TravelData.getCalendarFromKey, e.g. text ending in +02:00; withOffsetParsed
                    // keeps that offset as the calendar's zone instead of converting to the device
                    // zone.
                    if (!TextUtils.isEmpty(lastSyncAt)) {
                        DateTime aDateTime = null;
                        Calendar calendar = null;
                        DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
                        try {
                            aDateTime = dtf.withOffsetParsed().parseDateTime(lastSyncAt);
                            calendar = aDateTime.toCalendar(null);
                            builder.lastUpdatedAt(calendar);
                        } catch (IllegalArgumentException iae) {
                            String logMsg = "Error parsing date: " + lastSyncAt + "\n Error: " + iae.getMessage(); 
                            CCLogger.error(TravelData.class, "getCalendarFromKey", logMsg);
                        }
                    }
                    
                } catch (JSONException e) {
                    CCLogger.error(TravelDataAsyncTaskLoader.class, "loadInBackground", "unable to parse travel data to JSONObject: "+e.getMessage());
                }
            }
        }finally{
            // Closed here so the cursor is released on every path, including runtime exceptions
            // from parsing.
            if(cursor != null){
                cursor.close();
            }
        }
        return builder.build();
    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }
        // takeContentChanged also clears the pending-change flag, so a change reported while
        // stopped causes one reload.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }
}
