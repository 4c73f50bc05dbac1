/*
 * Shows the selected event's notifications newest first, loaded by a CursorLoader into
 * NotificationsAdapter, with an empty-state view configured for when there are none. Each load
 * with rows records the newest row's publish time. When the fragment pauses while visible and not
 * because of a configuration change, markAsRead runs a background update that sets every UNREAD
 * notification to READ. That update gets the recorded time and the list URI as arguments. Every
 * start also logs a page view.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.controller.RecyclerFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.EmptyListViewHolder;

public class NotificationsFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onCreateView with no cursor and filled when the loader delivers data.
     */
    NotificationsAdapter adapter;
    /**
     * Stays empty until a load returns rows, and markAsRead does nothing while it is empty.
     */
    String lastPublishedAt = "";

    @Override
    protected Uri getListUri() {
        // Built from whichever event is selected at call time, so the loader and the update use
        // the same URI only while that selection is unchanged.
        return EventContentProvider.buildEntityUri(Event.getSelectedEventOid(), "notifications").build();
    }

    @Override
    protected int getContentId() {
        return R.layout.notification_layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        adapter = new NotificationsAdapter(null);
        getRecyclerView().setAdapter(adapter);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        EmptyListViewHolder emptyListViewHolder = new EmptyListViewHolder(view);
        emptyListViewHolder.setIconDrawableRes(R.drawable.icon_notifications);
        emptyListViewHolder.setTitleText(getResources().getString(R.string.activity_feed_notifications_empty_set_title));
        emptyListViewHolder.setDescriptionText(getResources().getString(R.string.activity_feed_notifications_empty_set_body));
        emptyListViewHolder.actionButton.setVisibility(View.GONE);

        // initLoader reuses an existing loader with this id, so a recreated view receives the
        // already loaded cursor.
        getLoaderManager().initLoader(R.id.cc_notifications_list_loader, null, this);
    }

    public void markAsRead() {
        if (!TextUtils.isEmpty(lastPublishedAt)) {
            // Runs on the thread-pool executor. The parameters are lastPublishedAt followed by the
            // list URI string, and both are handed on to execute.
            new AsyncTask<String, String, String>() {
                @Override
                protected String doInBackground(String... params) {
                    CombinedUpdateStrategy
                        .with(new ServerSettableNotificationSyncable())
                        .update(getListUri(), "notification_state", Notification.NotificationState.READ.getValue() + " ")
                        .where(whereClause())
                        .execute(params);
                    return null;
                }

                private String whereClause() {
                    // The condition matches only rows whose state equals UNREAD's SQL argument
                    // form, so only unread rows are changed.
                    return String.format("%s = %s", "notification_state", Notification.NotificationState.UNREAD.getValueForSQLArg());
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lastPublishedAt, getListUri().toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        TrackedParameterMap trackedParameterMap = new TrackedParameterMap();
        trackedParameterMap.put(TrackedParameterType.VIEW_TITLE, getString(R.string.activity_feed_notifications_title));
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(), trackedParameterMap);
    }

    @Override
    public void onPause() {
        // Skipped during rotation and other configuration changes, and when the fragment is not
        // visible.
        if (!getActivity().isChangingConfigurations() && isVisible()) {
            markAsRead();
        }
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The descending sort puts the newest notification first, and onLoadFinished relies on
        // this to read the latest publish time.
        String sortBy = String.format("%s DESC", "published_at");
        return new CursorLoader(getContext(), getListUri(), null, null, null, sortBy);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null or empty result keeps the previously recorded time.
        if (data != null && data.getCount() > 0) {
            data.moveToFirst();
            lastPublishedAt = data.getString(data.getColumnIndex("published_at"));
        }

        if (adapter != null) {
            // The data may be null, and the adapter then reports zero rows.
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
