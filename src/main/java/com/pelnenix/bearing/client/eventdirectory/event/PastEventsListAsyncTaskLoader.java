/*
 * Builds each page of past events by merging the server's page (a JSONArray) with hidden events
 * that were downloaded to the device and fall in the same time window. The first event on the page
 * and getLastEvent() bound a local database query. Its results are interleaved with the page
 * events, and duplicates are skipped by oid. The query keeps events that ended before the current
 * date, limits them to published events when no user is signed in, and filters by searchTerm when
 * one is set.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class PastEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {
    PastEventsListAsyncTaskLoader(Context context, String url) {
        super(context, url);
    }

    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray events, boolean hasNextPage) {
        LightWeightEvent firstEvent;
        List<Event> hiddenEvents;
        Set<String> addedOids;
        ArrayList<Object> list = new ArrayList<>();
        if (events != null) {
            int length = events.length();
            if (events.length() > 0) {
                firstEvent = LightWeightEvent.fromJSON(events.optJSONObject(0));
            } else {
                firstEvent = null;
            }
            // With no next page, firstEvent is dropped, which removes the query's lower date
            // bound, so hidden events older than this page are included on it too.
            if (!hasNextPage) {
                firstEvent = null;
            }
            if (TextUtils.isEmpty(searchTerm)) {
                hiddenEvents = getDownloadedHiddenEventsForPage(getLastEvent(), firstEvent);
            } else {
                hiddenEvents = getDownloadedHiddenEventsThatMatchSearchTermForPage(getLastEvent(), firstEvent, searchTerm);
            }
            // Holds the oids of page events walked so far; a hidden event with one of these oids
            // is skipped so that event is not listed twice.
            addedOids = new HashSet<>();
            // Walk the page backwards, inserting hidden downloaded events that sort before each listed event
            for (int i = length - 1; i >= 0; i--) {
                LightWeightEvent event = LightWeightEvent.fromJSON(events.optJSONObject(i));
                addedOids.add(event.getOid());
                // hiddenEvents comes back newest first (start_date, then end_date, descending), so
                // only its head is checked. Heads are taken while
                // compareTimeOrderOfLightWeightEvent returns 1 against the current page event, and
                // the first other result leaves the rest for later page events.
                while (hiddenEvents.size() > 0) {
                    LightWeightEvent hiddenEvent = LightWeightEvent.fromEvent(hiddenEvents.get(0));
                    if (hiddenEvent.compareTimeOrderOfLightWeightEvent(event) != 1) {
                        break;
                    }
                    if (!addedOids.contains(hiddenEvent.getOid())) {
                        addEventToList(list, hiddenEvent);
                    }
                    hiddenEvents.remove(0);
                }
                addEventToList(list, event);
            }
            // Hidden events not placed beside any page event are appended after the walk in query
            // order, still skipping oids of page events already added.
            for (int i = 0; i < hiddenEvents.size(); i++) {
                LightWeightEvent hiddenEvent = LightWeightEvent.fromEvent(hiddenEvents.get(i));
                if (!addedOids.contains(hiddenEvent.getOid())) {
                    addEventToList(list, hiddenEvent);
                }
            }
        }
        return list;
    }

    List<Event> getDownloadedHiddenEventsForPage(LightWeightEvent lastEvent, LightWeightEvent firstEvent) {
        return getDownloadedEventsForPage(lastEvent, firstEvent, String.format("%s = '1'", "is_hidden"));
    }

    List<Event> getDownloadedHiddenEventsThatMatchSearchTermForPage(LightWeightEvent lastEvent, LightWeightEvent firstEvent, String searchTerm) {
        return getDownloadedEventsForPage(lastEvent, firstEvent, String.format("%s = '1' AND %s%s", "is_hidden", "name", DatabaseQueryHelper.getBoundedLikeStatement()), DatabaseQueryHelper.getBoundedLikeValue(searchTerm));
    }

    @Override
    protected List<Event> getDownloadedEventsForPage(LightWeightEvent lastEvent, LightWeightEvent firstEvent, String extraCriteria, String... args) {
        // Only downloaded rows whose end_date is before getCurrentDate() qualify. Dates are
        // compared as quoted strings, so ordering follows the string form given by
        // getStartDateAsString and getEndDateAsString.
        String criteria = String.format("%s = '1' AND %s < '%s'", "is_downloaded", "end_date", getCurrentDate());
        // For a firstEvent with start S and end E, this keeps rows with start_date > S, or with
        // start_date equal to S and end_date >= E. The lastEvent clause mirrors it, keeping rows
        // strictly before the last event by start and then by end.
        if (firstEvent != null) {
            criteria = criteria + " AND (" + String.format("%s > '%s' OR (%s == '%s' AND %s >= '%s')", "start_date", firstEvent.getStartDateAsString(), "start_date", firstEvent.getStartDateAsString(), "end_date", firstEvent.getEndDateAsString()) + ")";
        }
        if (lastEvent != null) {
            criteria = criteria + " AND (" + String.format("%s < '%s' OR ( %s == '%s' AND %s < '%s')", "start_date", lastEvent.getStartDateAsString(), "start_date", lastEvent.getStartDateAsString(), "end_date", lastEvent.getEndDateAsString()) + ")";
        }
        if (!AuthenticationHelper.isAuthenticated()) {
            criteria = criteria + String.format(" AND ( %s = '1')", "published");
        }
        if (!TextUtils.isEmpty(extraCriteria)) {
            criteria = criteria + " AND (" + extraCriteria + ")";
        }
        // args are passed to findByCriteria with the combined criteria. The descending start_date,
        // end_date order is what the merge loop depends on.
        return Event.findByCriteria(Event.class, criteria, args, String.format("%s DESC, %s DESC", "start_date", "end_date"));
    }

    /**
     * Past events page backwards, so the next page comes from "prev"; an absent or JSON-null
     * "prev" yields an empty string.
     */
    @Override
    protected String getNextPageUrl(JSONObject response) {
        if (response.isNull("prev")) {
            return "";
        }
        return response.optString("prev");
    }
}
