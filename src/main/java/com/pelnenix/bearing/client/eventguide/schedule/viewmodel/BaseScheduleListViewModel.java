/*
 * Loads the rows of one schedule list on a background AsyncTask, querying the content resolver
 * with a ScheduleCriteriaHelper, and hands them to observers through deliverResult. Each finished
 * load records a key made of day, filter and search, so that asking again for the same key returns
 * the rows already delivered. Loads are numbered and only the newest one is delivered. A
 * scheduleItemsChanged broadcast reloads the list and, for a session the user asked to add,
 * reports the outcome to the user-action callback. toggleAddToScheduleForLimitedCapacitySession
 * marks a row as processing and sends the request that starts this cycle.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.databinding.ObservableArrayList;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.arch.lifecycle.ObservedViewModel;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleCriteriaHelper;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleFilter;
import com.pelnenix.bearing.client.eventguide.schedule.SessionRequirements;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.HashSet;
import java.util.Set;

/**
 * Loads the sessions of the schedule for a day (the "activity-tracks" list), narrowed by the filter and a search,
 * and adds sessions to the user's schedule or removes them. Reloads when the schedule changes.
 */
public class BaseScheduleListViewModel extends ObservedViewModel<ObservableArrayList<ScheduleListItemViewModel>> {

    public interface OnUserActionsCallback {
        void onSuccess(boolean isAdded);
    }

    private OnUserActionsCallback userActionsCallback;
    private ScheduleFilter scheduleFilter;
    private String selectedDate = "";
    private String searchTerm;
    /**
     * The key of the last load that was delivered; it stays unchanged while a newer load is
     * pending.
     */
    private String loadedKey;
    /**
     * A counter of started loads; each load compares its own number with it to tell whether it is
     * still the newest.
     */
    private int loads;
    /** sessions the user asked to add, until the hub says they are */
    private final Set<String> pendingAdds = new HashSet<>();

    protected String getListName() {
        return "activity-tracks";
    }

    /**
     * Lets a subclass narrow the list further.
     */
    protected void buildCriteria(ScheduleCriteriaHelper.Builder builder) {
    }

    public ScheduleFilter getScheduleFilter() {
        return scheduleFilter;
    }

    public void setInitialScheduleFilter(ScheduleFilter scheduleFilter) {
        // Only the first filter is kept here; loadScheduleListData later sets the field directly.
        if (this.scheduleFilter == null) {
            this.scheduleFilter = scheduleFilter;
        }
    }

    public String getSelectedDate() {
        return selectedDate;
    }

    public void setOnUserActionsCallback(OnUserActionsCallback callback) {
        this.userActionsCallback = callback;
    }

    public void clearUserAction() {
        this.userActionsCallback = null;
    }

    /**
     * Loads the list for the day, filter and search unless it is loaded already (and nothing changed since).
     *
     * @return whether a load was started
     */
    public boolean loadScheduleListData(String date, ScheduleFilter filter, String search, boolean restart) {
        // The fields are stored before the cache check so that reload repeats the last request.
        selectedDate = date != null ? date : "";
        scheduleFilter = filter;
        searchTerm = search;
        // For example, day "d", no filter and a null search give "d||null", so a null search and
        // the text "null" share one key.
        final String key = selectedDate + "|" + (filter != null ? filter.getFilterQueryString() : "") + "|" + search;
        // The cached rows are delivered again only when no restart is asked for, no content change
        // was flagged, rows exist and the key matches.
        if (!restart && !contentChanged && data != null && key.equals(loadedKey)) {
            deliverResult(data);
            return false;
        }
        // Cleared when the load starts, so a change that arrives during the load flags the cache
        // as stale once more.
        contentChanged = false;
        final ScheduleCriteriaHelper.Builder builder = new ScheduleCriteriaHelper.Builder()
                .listName(getListName())
                .selectedEvent(Event.getSelectedEvent())
                .dateValue(selectedDate)
                .searchTerm(search)
                .scheduleFilter(filter);
        // The subclass adds its criteria on this thread; build() then runs in the background.
        buildCriteria(builder);

        final int load = ++loads;   // loads run side by side: only the latest one's rows are shown
        new AsyncTask<Void, Void, ObservableArrayList<ScheduleListItemViewModel>>() {
            @Override
            protected ObservableArrayList<ScheduleListItemViewModel> doInBackground(Void... params) {
                ScheduleCriteriaHelper criteria = builder.build();
                ObservableArrayList<ScheduleListItemViewModel> items = new ObservableArrayList<>();
                // An empty list URI skips the query, and the empty list is still delivered and its
                // key recorded.
                if (TextUtils.isEmpty(criteria.getListUri().toString())) {
                    return items;
                }
                Cursor cursor = ApplicationDelegate.getContext().getContentResolver().query(criteria.getListUri(), null,
                        criteria.getSelection(), criteria.getSelectionArgs(), criteria.getSortOrder());
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            items.add(ScheduleListItemViewModel.buildScheduleListItemViewModel(cursor));
                        }
                    } finally {
                        // The cursor is closed even when building a row throws.
                        cursor.close();
                    }
                }
                return items;
            }

            @Override
            protected void onPostExecute(ObservableArrayList<ScheduleListItemViewModel> items) {
                // A newer load was started meanwhile; this result is dropped and its key is not
                // recorded.
                if (load != loads) {
                    return;
                }
                loadedKey = key;
                deliverResult(items);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    private void reload() {
        // Uses the inherited flags: a reload happens only when reload on change is enabled or a
        // callback is set, and restart=true bypasses the cache.
        if (enableReloadWhenContentChanged || callback != null) {
            loadScheduleListData(selectedDate, scheduleFilter, searchTerm, true);
        }
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
        reload();
    }

    @Override
    protected IntentFilter getBroadcastIntentFilter() {
        return new IntentFilter("com.pelnenix.schedule.scheduleItemsChanged");
    }

    @Override
    protected void onBroadcastReceived(Context context, Intent intent) {
        String oid = intent.getStringExtra("changedOid");
        String changeType = intent.getStringExtra("changeType");
        // A "sessionsPending" change is not final, so the oid stays pending until a change of
        // another type arrives; onSuccess gets true only for "sessionsAdded".
        if (oid != null && pendingAdds.contains(oid) && !"sessionsPending".equals(changeType)) {
            pendingAdds.remove(oid);
            if (userActionsCallback != null) {
                userActionsCallback.onSuccess("sessionsAdded".equals(changeType));
            }
        }
        // Every broadcast reloads the list, whether or not the session was pending.
        onContentChanged();
    }

    /**
     * Adds the session to the user's schedule or removes it; the row shows the change as pending meanwhile.
     */
    public void toggleAddToScheduleForLimitedCapacitySession(final String eventOid, int position, final String activityOid, final boolean isAdded) {
        if (data != null && position >= 0 && position < data.size()) {
            data.get(position).isProcessingUserAction = true;
            // Setting the same element back makes the ObservableArrayList notify that this
            // position changed, so the row redraws as processing.
            data.set(position, data.get(position));
        }
        if (isAdded) {
            // Only adds are tracked, so a removal never reaches the user-action callback.
            pendingAdds.add(activityOid);
        }
        new AsyncTask<Void, Void, Session>() {
            @Override
            protected Session doInBackground(Void... params) {
                return SyncObject.findFirstByOid(Session.class, activityOid);
            }

            @Override
            protected void onPostExecute(Session session) {
                // If the session is not in the local store, no request is sent.
                if (session == null) {
                    return;
                }
                // The "session_capacity" feature selects the capacity-aware request path; without
                // it the legacy path is used.
                if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
                    SessionRequirements.handleSessionSchedulingRequest(eventOid, session, isAdded, TrackedParameterContext.ACTION_CONTEXT_LIST);
                } else {
                    SessionRequirements.handleSessionSchedulingRequestLegacy(eventOid, session, isAdded, TrackedParameterContext.ACTION_CONTEXT_LIST);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
