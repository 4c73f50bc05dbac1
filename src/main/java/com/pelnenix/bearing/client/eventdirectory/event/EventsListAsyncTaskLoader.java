/*
 * Loads the event list page by page as an AsyncTaskLoader. It fetches a page from the server when
 * online and either in a custom app or searching; otherwise it reads downloaded events from the
 * local database. Each result passes through deliverResult, which appends it to cachedData and
 * records its last event; subclasses use that event as the lower bound when merging the next page
 * with local rows. nextUrl carries the paging state: it holds the server's next link, is empty or
 * null when no more pages exist, and returns to the first page URL after a reset. A local
 * broadcast for a completed event download restarts the list in attendee hub apps.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class EventsListAsyncTaskLoader extends AsyncTaskLoader<List<Object>> {

    /**
     * Concatenation of all pages delivered since the last reset; null means nothing has been
     * loaded yet.
     */
    List<Object> cachedData;
    private final String firstPageUrl;
    private String nextUrl;
    private BroadcastReceiver broadcastReceiver;
    private Exception exception;
    private LightWeightEvent lastLightWeightEvent;
    /**
     * When non-empty, server queries are used even outside custom apps, and the offline path
     * returns nothing.
     */
    protected String searchTerm;

    EventsListAsyncTaskLoader(Context context, String initUrl) {
        super(context);
        // The preview parameter is added only for authenticated users, while searchTerm is read
        // from the unmodified URL.
        firstPageUrl = appendPreviewParam(initUrl);
        nextUrl = firstPageUrl;
        if (!TextUtils.isEmpty(initUrl)) {
            Uri initUri = Uri.parse(initUrl);
            searchTerm = initUri.getQueryParameter("search");
        }
    }

    protected void registerContentObserver() {
        //available to context as soon as we boot up the app
        if (broadcastReceiver == null) {
            // Created at most once; calling again while registered does nothing.
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    //only attendee hub apps reload the list when an event download completes
                    if(ApplicationDelegate.isAttendeeHubApp()) {
                        onContentChanged();
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DownloadReceiver.getCompleteAction("event"));
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(broadcastReceiver, intentFilter);
        }
    }

    protected void unregisterContentObserver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    public List<Object> loadInBackground() {
        if (shouldQueryServer()) {
            // Blocks this background thread until the response for the current page arrives.
            HttpResult result = CompassHttpClient.getInstance().get(nextUrl, null, null).waitForResponse();
            if (result instanceof ErrorHttpResult) {
                exception = null;
                ErrorHttpResult errorHttpResult = ((ErrorHttpResult) result);
                // An error with details stores its exception and clears nextUrl, so hasMore turns
                // false; either way the page result is null.
                if (errorHttpResult.error != null) {
                    exception = errorHttpResult.error.getException();
                    nextUrl = null;
                } else return null;
                return null;
            } else if (result instanceof JsonHttpResult) {
                //Events come back as JSON from server side. Need to parse out element as array of JSONObjects
                JsonHttpResult jsonHttpResult = ((JsonHttpResult) result);
                if (jsonHttpResult.json != null) {
                    JSONObject linksJSON = jsonHttpResult.json.optJSONObject("links");
                    // A missing links object or a null next link yields an empty URL, which marks
                    // this as the last page and tells the subclass to drop its upper bound.
                    nextUrl = linksJSON != null ? getNextPageUrl(linksJSON) : "";
                    JSONArray eventsJSONArray = jsonHttpResult.json.optJSONArray("events");
                    if (eventsJSONArray != null) {
                        return insertDownloadedEventAndAddSectionHeader(eventsJSONArray, !TextUtils.isEmpty(nextUrl));
                    } else return null;
                } else return null;
            } else return null;
        } else {
            // The local path returns everything in one page, so nextUrl is cleared to stop further
            // paging.
            exception = null;
            nextUrl = null;
            return cachedEvents();
        }
    }

    @Override
    public void onContentChanged() {
        // Resetting before super means the reload that super triggers for a started loader begins
        // at the first page with an empty cache; when stopped, takeContentChanged in
        // onStartLoading picks the change up later.
        if (isStarted()) {
            resetCachedResult();
        }
        super.onContentChanged();
    }

    abstract protected List<Object> insertDownloadedEventAndAddSectionHeader(JSONArray jsonEvents, boolean hasNextPage);

    private List<Object> cachedEvents() {
        //don't support search by title using cached events
        if(!TextUtils.isEmpty(searchTerm)) return Collections.emptyList();
        List<Object> result = new ArrayList<>();

        LightWeightEvent lastEvent = getLastEvent();
        // Uses the last delivered event as the lower bound, with no upper bound and no extra
        // clause; after a reset this returns all qualifying downloaded events.
        List<Event> downloadedEvents = getDownloadedEventsForPage(lastEvent, null, null);
        for (int i = 0; i < downloadedEvents.size(); i++) {
           addEventToList(result, LightWeightEvent.fromEvent(downloadedEvents.get(i)));
        }

        return result;
    }

    /**
     * Queries the server only when online and either running as a custom app or searching by title.
     *
     * @return if we should query the server for events
     */
    private boolean shouldQueryServer() {
        return NetworkAvailabilityCheck.isOnline() && (ApplicationDelegate.isCustomApp() || !TextUtils.isEmpty(searchTerm));
    }

    String appendPreviewParam(String initUrl) {
        if (AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(initUrl)) {
            Uri initUri = Uri.parse(initUrl);
            Uri.Builder builder = initUri.buildUpon();
            builder.appendQueryParameter("preview", "true");
            return builder.toString();
        }
        return initUrl;
    }

    protected String getNextPageUrl(JSONObject linksJSON) {
        return linksJSON.isNull("next") ? "" : linksJSON.optString("next");
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // Cached pages are shown at once through super, bypassing this class's deliverResult so
        // they are not appended to themselves.
        if (cachedData != null) super.deliverResult(cachedData);

        registerContentObserver();

        // Reloads from the first page when a change arrived while stopped or nothing has been
        // loaded yet.
        if (takeContentChanged() || cachedData == null) {
            resetCachedResult();
            forceLoad();
        }
    }

    private void resetCachedResult() {
        cachedData = null;
        nextUrl = firstPageUrl;
        exception = null;
        lastLightWeightEvent = null;
    }

    @Override
    protected void onReset() {
        super.onReset();
        unregisterContentObserver();
    }

    @Override
    public void deliverResult(List<Object> data) {
        // The first result after a reset replaces the cache; a later null or empty page leaves the
        // cache as it was and delivers it again.
        if (cachedData == null){
            this.cachedData = data;
        } else if (data != null && data.size() > 0){
            Calendar lastMonthYearFromPreviousPage = getLastEvent() != null ? getLastEvent().getStartDate() : null;

            // A page starting with a month header that matches the last cached event's month and
            // year would repeat that header, so it is dropped; isSameMonthYear is false when no
            // event is recorded.
            if (data.get(0) instanceof Calendar && isSameMonthYear(lastMonthYearFromPreviousPage, (Calendar) data.get(0))) {
                //remove duplicate header from the next page
                data.remove(0);
            }

            // A new list is built instead of appending in place, so the list delivered earlier is
            // left unchanged.
            List<Object> items = new ArrayList<>(this.cachedData);
            items.addAll(data);
            this.cachedData = items;
        }

        if(this.cachedData != null && this.cachedData.size() > 0){
            // This becomes getLastEvent, the lower bound for the next page's local query.
            lastLightWeightEvent = (LightWeightEvent) this.cachedData.get(this.cachedData.size() - 1);
        }

        super.deliverResult(this.cachedData);
    }

    /**
     * True only while the server supplied a next link; null after an error or the local path, and
     * empty after the last page.
     */
    public boolean hasMore() {
        return !TextUtils.isEmpty(nextUrl);
    }

    protected abstract List<Event> getDownloadedEventsForPage(LightWeightEvent lastEventFromPreviousPage,
                                                              LightWeightEvent lastEventFromCurrentPage,
                                                              String extraWhereClause,
                                                              String... extraWhereClauseArguments);

    String getCurrentDate(){
        // The current time, formatted in the device timezone, is compared with end_date so events
        // already over are excluded.
        return DateUtility.formatDateToDeviceTimezone(Calendar.getInstance().getTime());
    }

    Calendar addEventToList(List<Object> result, LightWeightEvent lightWeightEvent) {
        Calendar startDate = lightWeightEvent.getStartDate();
        result.add(lightWeightEvent);
        return startDate;
    }

    void loadNextPage() {
        // Runs loadInBackground again with the current nextUrl; deliverResult then appends the new
        // page.
        forceLoad();
    }

    boolean isSameMonthYear(Calendar currentMonthYear, Calendar currentDate) {
        // Example: two calendars in the same month of the same year give true; the same month in
        // different years gives false.
        return currentMonthYear != null && currentMonthYear.get(Calendar.YEAR) == currentDate.get(Calendar.YEAR)
                && currentMonthYear.get(Calendar.MONTH) == currentDate.get(Calendar.MONTH);
    }

    LightWeightEvent getLastEvent(){
        return lastLightWeightEvent;
    }
}
