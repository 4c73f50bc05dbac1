/*
 * Holds the few fields of an event that the directory list needs, built either from directory JSON
 * or from a downloaded Event, and passed between screens as a Parcelable. Both factories start
 * from an empty instance, so a null source gives an event whose fields are all null and whose
 * preview flag is false. The parcel constructor and writeToParcel must keep the same field order.
 * Dates stay as the source strings: they are compared as text for ordering and parsed into
 * Calendars only when asked.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * An event as the directory lists it: from the directory JSON (keys as the event's) or a downloaded Event.
 * Its dates are read as days of the device's time zone, the way the list shows them.
 */
public class LightWeightEvent implements Parcelable {
    private String oid;
    private String name;
    private String startDate;
    private String endDate;
    private String locality;
    private String iconUrl;
    private String type;
    /**
     * True for a draft event: fromJSON sets it when "published" is false, and fromEvent copies it
     * from the Event.
     */
    private boolean isPreview;

    public LightWeightEvent() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one method
     * needs the same change in the other.
     */
    protected LightWeightEvent(Parcel in) {
        oid = in.readString();
        name = in.readString();
        startDate = in.readString();
        endDate = in.readString();
        locality = in.readString();
        iconUrl = in.readString();
        type = in.readString();
        isPreview = in.readByte() != 0;
    }

    public static LightWeightEvent fromJSON(JSONObject json) {
        LightWeightEvent event = new LightWeightEvent();
        if (json != null) {
            event.oid = optString(json, "oid");
            event.name = optString(json, "name");
            event.startDate = optString(json, "start_date");
            event.endDate = optString(json, "end_date");
            event.locality = optString(json, "locality");
            event.iconUrl = optString(json, "icon_url");
            event.type = optString(json, "type");
            // optBoolean defaults to true, so a missing "published" key counts as published and
            // gives isPreview false.
            event.isPreview = !json.optBoolean("published", true);
        }
        return event;
    }

    public static LightWeightEvent fromEvent(Event source) {
        LightWeightEvent event = new LightWeightEvent();
        if (source != null) {
            event.oid = source.getOid();
            event.name = source.getName();
            event.startDate = source.getStartDateAsString();
            event.endDate = source.getEndDateAsString();
            event.locality = source.getLocality();
            event.iconUrl = source.getIconUrl();
            event.type = source.getType();
            event.isPreview = source.isPreview();
        }
        return event;
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true for an absent key and for JSON null alike, so both come back as null
        // rather than as text.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * @return -1 if this event comes before the other (by start, then end date), 1 if after, 0 if at the same time
     */
    public int compareTimeOrderOfLightWeightEvent(LightWeightEvent other) {
        // The start strings decide the order, and the end strings only break a tie between equal
        // starts.
        int result = compare(startDate, other.startDate);
        if (result == 0) {
            result = compare(endDate, other.endDate);
        }
        // signum turns compareTo's distance into -1, 0 or 1. For example, a raw result of -7
        // returns -1.
        return Integer.signum(result);
    }

    private static int compare(String a, String b) {
        if (a == null || b == null) {
            // Null sorts before any value, and two nulls are equal, so an event with no start date
            // comes first.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }

    public String getOid() {
        return oid;
    }

    public String getName() {
        return name;
    }

    public String getStartDateAsString() {
        return startDate;
    }

    public String getEndDateAsString() {
        return endDate;
    }

    public Calendar getStartDate() {
        return toCalendar(startDate);
    }

    public Calendar getEndDate() {
        return toCalendar(endDate);
    }

    private static Calendar toCalendar(String value) {
        // getInstance starts at the current moment, so when SyncDateHelper gives no date for the
        // string, the Calendar returned is simply "now".
        Calendar calendar = Calendar.getInstance();
        // The string is read as a time in the device's default zone, matching how the list
        // displays days.
        Date date = SyncDateHelper.getDate(value, TimeZone.getDefault());
        if (date != null) {
            calendar.setTime(date);
        }
        return calendar;
    }

    public String getLocality() {
        return locality;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * @return the directory's type of the event, e.g. "hidden"
     */
    public String getType() {
        return type;
    }

    public boolean getIsPreview() {
        return isPreview;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(oid);
        dest.writeString(name);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(locality);
        dest.writeString(iconUrl);
        dest.writeString(type);
        // The boolean is stored as one byte, 1 or 0, which the constructor turns back with != 0.
        dest.writeByte((byte) (isPreview ? 1 : 0));
    }

    /**
     * Android uses this to rebuild events from a Parcel and to make typed arrays of them.
     */
    public static final Creator<LightWeightEvent> CREATOR = new Creator<LightWeightEvent>() {
        @Override
        public LightWeightEvent createFromParcel(Parcel in) {
            return new LightWeightEvent(in);
        }

        @Override
        public LightWeightEvent[] newArray(int size) {
            return new LightWeightEvent[size];
        }
    };
}
