/*
 * Builds each page of the current-and-future event list by merging the events the server returned
 * with hidden events already downloaded to the device. The base loader hands a parsed page to
 * insertDownloadedEventAndAddSectionHeader. That method asks getDownloadedEventsForPage for local
 * hidden rows lying between the last event already delivered and the last event of this page. It
 * then interleaves both sources in time order without repeating a server oid. The query always
 * restricts to downloaded events that have not yet ended, ordered by start date and then end date.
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

class CurrentAndFutureEventsListAsyncTaskLoader extends EventsListAsyncTaskLoader {

    CurrentAndFutureEventsListAsyncTaskLoader(Context context, String url) {
        super(context, url);
    }

    @Override
    protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray jsonEvents, boolean hasNextPage) {
        List<Object> events = new ArrayList<>();
        if (jsonEvents != null) {
            int eventsFromServerLength = jsonEvents.length();
            LightWeightEvent lastEvent = null;
            if (jsonEvents.length() > 0) {
                // The page's last server event becomes the upper bound for the local query; on the
                // final page it is cleared, so every later hidden event is included.
                lastEvent = LightWeightEvent.fromJSON(jsonEvents.optJSONObject(eventsFromServerLength - 1));
            }
            if (!hasNextPage) {
                lastEvent = null;
            }

            List<Event> downloadedEvents;
            if (TextUtils.isEmpty(searchTerm)) {
                // getLastEvent is the last item already delivered, so local events are taken
                // strictly after it; null after a reset means no lower bound.
                downloadedEvents = getDownloadedHiddenEventsForPage(getLastEvent(), lastEvent);
            } else {
                downloadedEvents = getDownloadedHiddenEventsThatMatchSearchTermForPage(getLastEvent(),
                        lastEvent, searchTerm);
            }

            // oidSet holds only the server oids seen so far, so inside the loop a local event is
            // skipped only when the server already listed it earlier on this page.
            Set<String> oidSet = new HashSet<>();
            for (int i = 0; i < eventsFromServerLength; i++) {
                LightWeightEvent lightWeightEvent = LightWeightEvent.fromJSON(jsonEvents.optJSONObject(i));
                oidSet.add(lightWeightEvent.getOid());

                while (downloadedEvents.size() > 0) {
                    LightWeightEvent downloadedEvent = LightWeightEvent.fromEvent(downloadedEvents.get(0));
                    // Local events that the comparison ranks before the current server event
                    // (result -1) are emitted first; the loop stops at the first one that is not,
                    // so both ascending lists stay in order. Example: server S1, S2 and local H1
                    // ranked before S1 give H1, S1, S2.
                    if (downloadedEvent.compareTimeOrderOfLightWeightEvent(lightWeightEvent) == -1) {
                        if(!oidSet.contains(downloadedEvent.getOid())){
                            addEventToList(events, downloadedEvent);
                        }
                        downloadedEvents.remove(0);
                    } else {
                        break;
                    }
                }
                addEventToList(events, lightWeightEvent);
            }

            // Local events ranked after every server event are appended last; by now oidSet holds
            // all of this page's server oids, so copies of any of them are dropped.
            for (int j = 0; j < downloadedEvents.size(); j++) {
                Event downloadedEvent = downloadedEvents.get(j);
                LightWeightEvent downloadedEventObj = LightWeightEvent.fromEvent(downloadedEvent);
                if (!oidSet.contains(downloadedEventObj.getOid())) {
                    addEventToList(events, downloadedEventObj);
                }
            }
        }
        return events;
    }

    /**
     * Restricts the shared page query to rows flagged is_hidden, with no extra arguments.
     */
    List<Event> getDownloadedHiddenEventsForPage(LightWeightEvent startEvent, LightWeightEvent lastEvent) {
        //We don't need to consider isPreview here because it's already considered in getDownloadedEventsForPage()
        String whereClause = String.format("%s = '1'",
                "is_hidden");

        return getDownloadedEventsForPage(startEvent, lastEvent, whereClause);
    }

    List<Event> getDownloadedHiddenEventsThatMatchSearchTermForPage(LightWeightEvent startEvent,
                                                                    LightWeightEvent lastEvent,
                                                                    String searchTerm) {
        //We don't need to consider isPreview here because it's already considered in getDownloadedEventsForPage()
        String whereClause = String.format("%s = '1' AND %s%s",
                "is_hidden",
                "name",
                DatabaseQueryHelper.getBoundedLikeStatement());
        // The search term goes in as a bound argument for the like clause rather than being
        // formatted into the SQL text.
        String whereClauseArguments = DatabaseQueryHelper.getBoundedLikeValue(searchTerm);

        return getDownloadedEventsForPage(startEvent, lastEvent, whereClause, whereClauseArguments);
    }

    @Override
    protected List<Event> getDownloadedEventsForPage(LightWeightEvent startEvent,
                                                     LightWeightEvent lastEvent,
                                                     String whereClause,
                                                     String... whereClauseArguments) {

        // Base filter: downloaded rows whose end_date, compared as a formatted string, is at or
        // after now.
        String finalWhereClause = String.format("%s = '1' AND %s >= '%s'",
                "is_downloaded",
                "end_date",
                getCurrentDate());

        if (startEvent != null) {
            // The lower bound is exclusive: a row starting at the same time as startEvent is kept
            // only if it ends later, matching the start-then-end sort order.
            String timeCompareClause = String.format("%s > '%s' OR (%s == '%s' AND %s > '%s')",
                    "start_date",
                    startEvent.getStartDateAsString(),
                    "start_date",
                    startEvent.getStartDateAsString(),
                    "end_date",
                    startEvent.getEndDateAsString());
            if (!TextUtils.isEmpty(timeCompareClause)) {
                finalWhereClause = finalWhereClause + " AND (" + timeCompareClause + ")";
            }
        }

        if (lastEvent != null) {
            // The upper bound is inclusive: a row with the same start as lastEvent still qualifies
            // if it ends at or before lastEvent's end.
            String timeCompareClause = String.format("%s < '%s' OR (%s == '%s' AND %s <= '%s')",
                    "start_date",
                    lastEvent.getStartDateAsString(),
                    "start_date",
                    lastEvent.getStartDateAsString(),
                    "end_date",
                    lastEvent.getEndDateAsString());
            if (!TextUtils.isEmpty(timeCompareClause)) {
                finalWhereClause = finalWhereClause + " AND (" + timeCompareClause + ")";
            }
        }

        // Unauthenticated users only get published events.
        if (!AuthenticationHelper.isAuthenticated()) {
            String filterTimePreview = String.format(" AND ( %s = '1')", "published");
            finalWhereClause += filterTimePreview;
        }

        if (!TextUtils.isEmpty(whereClause)) {
            finalWhereClause = finalWhereClause + " AND (" + whereClause + ")";
        }

        // The merge loop depends on this ascending start-then-end order.
        String orderBy = String.format("%s ASC, %s ASC", "start_date", "end_date");

        return Event.findByCriteria(Event.class, finalWhereClause, whereClauseArguments, orderBy);
    }
}
