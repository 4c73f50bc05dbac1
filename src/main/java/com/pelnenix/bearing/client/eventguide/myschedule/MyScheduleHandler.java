/*
 * Keeps the user's schedule items and invitations in step between the local database and the hub.
 * Each change method follows the same order: it updates the local rows (or expects them already
 * saved), calls notifyScheduleChanged so the observing lists reload, then sends a request marked
 * retryable for the selected event. updateInviteeAsync does the same on a background thread.
 * getSortedList stores the chosen day's items in selectedDayItems and populateSelectedDayItems
 * hands them out, so the second must be called after the first.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpDispatch;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's schedule items and their invitations: saved locally, sent to the hub
 * (client/v3/user/events/&lt;event&gt;/schedule_items[/&lt;oid&gt;[/invitees[/&lt;ident&gt;]]]), and the day's items of
 * the hourly my-schedule list.
 */
public class MyScheduleHandler {
    private static final String TAG = "MyScheduleHandler";

    /**
     * Holds the items of the day last loaded by getSortedList. It is empty until then and is
     * replaced, not merged, on each load.
     */
    private List<ScheduleItem> selectedDayItems = new ArrayList<>();

    public static ScheduleItem findScheduleItemBySessionOid(String sessionOid) {
        return ScheduleItem.findWithRecordOid(sessionOid);
    }

    /**
     * Builds the url of the given type, adding the oid as an extra path segment when one is given;
     * a null oid gives the type's url alone, as for a new item.
     */
    private static CompassUriBuilder itemUrl(CompassUriBuilder.UrlType type, String scheduleItemOid) {
        CompassUriBuilder builder = new CompassUriBuilder(type);
        if (scheduleItemOid != null) {
            builder.appendPath(scheduleItemOid);
        }
        return builder;
    }

    /**
     * Creates the (already saved) item on the hub; without a callback the request is retried until it goes through.
     */
    public void addToSchedule(ScheduleItem scheduleItem, HttpClientResultCallback callback) {
        // The lists are notified before the request, so the screens show the local change without
        // waiting for the hub.
        notifyScheduleChanged();
        String url = itemUrl(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL, null).toString();
        JSONObject body = AggregateDeserializer.toJSON(scheduleItem, "schedule_item");
        // With a callback, the post is sent directly and its result goes to the caller, with no
        // retry marking.
        if (callback != null) {
            CompassHttpClient.getInstance().post(url, body, callback);
        } else {
            CompassHttpClient.getInstance().post(url, body, (JSONObject) null)
                    .retryable(Event.getSelectedEventOid()).dispatch(HttpDispatch.Callback.class);
        }
    }

    /**
     * Saves the edited item and sends it to the hub.
     */
    public void updateScheduleItem(ScheduleItem scheduleItem) {
        // The status is set to updated as the row is saved, before the lists are notified, so they
        // read the new values.
        scheduleItem.saveWithStatus(ScheduleItem.Status.updated);
        notifyScheduleChanged();
        CompassHttpClient.getInstance().put(itemUrl(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL, scheduleItem.getOid()).toString(),
                AggregateDeserializer.toJSON(scheduleItem, "schedule_item"), (JSONObject) null)
                .retryable(Event.getSelectedEventOid()).dispatch(HttpDispatch.Callback.class);
    }

    /**
     * Deletes the item locally (with its invitations) and on the hub.
     */
    public void deleteScheduleItem(ScheduleItem scheduleItem) {
        // The invitations are deleted first, by the item's oid, so no invitee row is left pointing
        // to a removed item; the url still reads the oid from the deleted object.
        for (ScheduleItemInvitee invitee : ScheduleItemInvitee.findByCriteria(ScheduleItemInvitee.class,
                "schedule_item_oid = ?", new String[]{scheduleItem.getOid()})) {
            invitee.delete();
        }
        scheduleItem.delete();
        notifyScheduleChanged();
        CompassHttpClient.getInstance().delete(itemUrl(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL, scheduleItem.getOid()).toString(),
                null, null).retryable(Event.getSelectedEventOid()).dispatch(HttpDispatch.Callback.class);
    }

    /**
     * Sends the (already saved) invitations to the hub, one request per schedule item.
     */
    public void addInvitees(List<ScheduleItemInvitee> invitees) {
        // Null or empty input sends nothing and notifies no list.
        if (invitees == null || invitees.isEmpty()) {
            return;
        }
        // Groups the invitees by schedule item oid in first-seen order, so invitees to two items
        // give two posts.
        Map<String, JSONArray> byItem = new LinkedHashMap<>();
        for (ScheduleItemInvitee invitee : invitees) {
            JSONArray array = byItem.get(invitee.getScheduleItemOid());
            if (array == null) {
                array = new JSONArray();
                byItem.put(invitee.getScheduleItemOid(), array);
            }
            // toJSON wraps the invitee under "schedule_item_invitee"; only the inner object goes
            // in the array, so the body reads {"schedule_item_invitees": [ {...}, {...} ]}.
            array.put(AggregateDeserializer.toJSON(invitee, "schedule_item_invitee").optJSONObject("schedule_item_invitee"));
        }
        notifyScheduleChanged();
        for (Map.Entry<String, JSONArray> entry : byItem.entrySet()) {
            JSONObject body = new JSONObject();
            try {
                body.put("schedule_item_invitees", entry.getValue());
            } catch (JSONException e) {
                CCLogger.error(TAG, "addInvitees", "Unable to build the invitees body", e);
            }
            CompassHttpClient.getInstance().post(itemUrl(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL, entry.getKey())
                    .appendPath("invitees").toString(), body, (JSONObject) null)
                    .retryable(Event.getSelectedEventOid()).dispatch(HttpDispatch.Callback.class);
        }
    }

    /**
     * Accepts or declines the invitation of the user (ident) to the schedule item: locally, then on the hub.
     */
    public void updateInviteeAsync(final String scheduleItemOid, final String ident, final ScheduleItemInvitee.State state,
                                   final TrackedParameterContext context) {
        // Runs on the thread pool executor, so the database work and the request stay off the main
        // thread and do not wait behind other serial AsyncTasks.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                ScheduleItemInvitee invitee = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(ident, scheduleItemOid);
                if (invitee != null) {
                    // Only the local invitee row for this user and item is changed; if no row is
                    // found, the hub is still told.
                    invitee.put("state", state.value());
                    invitee.save();
                }
                notifyScheduleChanged();
                ScheduleItem item = ScheduleItem.findFirstByOid(ScheduleItem.class, scheduleItemOid);
                // Analytics and the accept-appointment player action fire only when the state is
                // ACCEPTED and the item is found locally; a decline fires neither.
                if (item != null && state == ScheduleItemInvitee.State.ACCEPTED) {
                    AnalyticsEngine.logAppointment(item, context);
                    BaseGameActivity.triggerPlayerActionViaBroadcast(PlayerAction.TriggerName.ACCEPT_APPOINTMENT);
                }
                JSONObject body = new JSONObject();
                try {
                    body.put("state", state.value());
                } catch (JSONException e) {
                    CCLogger.error(TAG, "updateInviteeAsync", "Unable to build the invitee body", e);
                }
                // Sends a PUT to the item's url plus invitees/<ident>, with the body {"state":
                // <value>}.
                CompassHttpClient.getInstance().put(itemUrl(CompassUriBuilder.UrlType.V3_MY_SCHEDULE_UPDATE_INVITEE_URL, scheduleItemOid)
                        .appendPath("invitees").appendPath(ident).toString(), body, (JSONObject) null)
                        .retryable(Event.getSelectedEventOid()).dispatch(HttpDispatch.Callback.class);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the items of the day (yyyy-MM-dd, event time) for the hourly list, without the appointments the user
     * declined unless asked for.
     *
     * @return the hourly rows of the list
     */
    public List<ListItem<ScheduleItem>> getSortedList(String day, List<ListItem<ScheduleItem>> hourlySections, boolean includeDeclined) {
        // When declined items are included, every item not marked deleted is loaded, by start time
        // ascending; IFNULL keeps items whose status is null.
        List<ScheduleItem> items = includeDeclined
                ? ScheduleItem.findByCriteria(ScheduleItem.class, "IFNULL(status, '') != ?", new String[]{ScheduleItem.Status.deleted.name()}, "start_datetime ASC")
                : ScheduleItem.findAllNonDeclinedScheduleItems();
        List<ScheduleItem> dayItems = new ArrayList<>();
        for (ScheduleItem item : items) {
            // Keeps an item only when its start, formatted as yyyy-MM-dd, equals day; a null day
            // keeps nothing.
            if (day != null && day.equals(DateUtility.formattedTimestamp("yyyy-MM-dd", item.getStartDatetime()))) {
                dayItems.add(item);
            }
        }
        selectedDayItems = dayItems;
        return hourlySections;
    }

    /**
     * @return the items of the day last loaded, for the rows of the list
     */
    public List<ScheduleItem> populateSelectedDayItems(List<ListItem<ScheduleItem>> rows) {
        // Returns the stored list itself, so callers share it with this handler until the next
        // getSortedList.
        return selectedDayItems;
    }

    /**
     * Tells the schedule screens the user's schedule changed.
     */
    public static void notifyScheduleChanged() {
        // Every notification uses the selected event, so the change is announced only on that
        // event's uris.
        Event event = Event.getSelectedEvent();
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        // Notifies three list uris so the my-schedule, activity-tracks and invitations lists all
        // reload, then notifies the invitees entity uri.
        for (String list : new String[]{"my-schedule", "activity-tracks", "invitations"}) {
            EventContentProvider.notifyForUri(EventContentProvider.buildListUri(event, list).build(), event, resolver);
        }
        EventContentProvider.notifyForUri(EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build(), event, resolver);
    }
}
