package com.pelnenix.bearing.client.eventguide.traveldata.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewItem;
import com.pelnenix.util.CCLogger;

import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * A base class that interprets JSON data and associates it with an icon resource id.
 */
public abstract class TravelData implements ITravelData {
    /**
     * Stays null until setContent is called. Until then every getter returns null.
     */
    private JSONObject content;

    /**
     * Sets the JSON data content for this entity to interpret.
     * @param content
     */
    public void setContent(JSONObject content) {
        this.content = content;
    }

    /**
     * Retrieves a string from the JSON data content with the given key.
     * @param key - the key in the JSON object
     * @return null, if content is null or the key does not exist
     */
    public String getStringFromKey(String key) {
        // Missing keys and JSON nulls both give null rather than "null". optString turns
        // non-string values into text, so the number 12 gives "12".
        if (content == null || content.isNull(key)) {
            return null;
        } else {
            return content.optString(key);
        }
    }


    /**
     * Retrieves a calendar instance from the JSON data content with the given key.
     * @param key - the key in the JSON object
     * @return null, if content is null, the key does not exist or the value cannot be parsed
     */
    public Calendar getCalendarFromKey(String key) {
        Calendar calendar = null;
        if (content == null || content.isNull(key)) {
            return null;
        } else {
            String input = content.optString(key);
            // A value must match this pattern exactly, including an offset. Fractional seconds,
            // for example, make parsing fail.
            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
            try {
                // withOffsetParsed keeps the offset from the text instead of converting to the
                // default zone.
                DateTime dTime = dtf.withOffsetParsed().parseDateTime(input);
                calendar = dTime.toCalendar(null);

            } catch (IllegalArgumentException iae) {
                String logMsg = "Error parsing date: " + content.optString(key) + "\n Error: " + iae.getMessage(); 
                CCLogger.error(TravelData.class, "getCalendarFromKey", logMsg);
            }
        }
        return calendar;
    }
    
    /**
     * Null or empty values add no row.
     */
    protected void addTravelDataViewItemTypeString(List list, String key, int stringRes) {
        String content = getStringFromKey(key);
        if(TextUtils.isEmpty(content)) {
            return;
        }

        // item type 2 is a plain string item
        list.add(new TravelDataViewItem.Builder()
                .itemType(2)
                .titleStringRes(stringRes)
                .content(content)
                .build());
    }

    /**
     * type is passed through as the item type; the subclasses use 0 for a date row and 1 for a
     * time row. A missing or unparseable value adds no row.
     */
    protected void addTravelDataViewItemTypeCalendar(List list, String key, int stringRes, int type) {
        Calendar calendar = getCalendarFromKey(key);
        if(calendar == null){
            return;
        }
        list.add(new TravelDataViewItem.Builder()
                .itemType(type)
                .titleStringRes(stringRes)
                .calendar(calendar)
                .build());
    }
}
