package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * The side menu's "Notifications" entry, with the number of unread notifications.
 */
public class NotificationsItemModel extends BadgeableNavigationItemsModel {

    private int unreadCount;

    public NotificationsItemModel(Resources resources, Event event, UriChangeObserver uriChangeObserver,
                                  LocalBroadcastManager broadcastManager) {
        super(resources, event, uriChangeObserver, broadcastManager);
        // The listener ignores which uri changed and recounts every time.
        addUriObserver(EventContentProvider.buildEntityUri(event, "notifications").build(), uri -> updateAllBadges());
    }

    @Override
    public String getSectionTitle() {
        return resources.getString(R.string.side_nav_notifications);
    }

    @Override
    public String getUrl() {
        return "nx://notifications";
    }

    @Override
    protected int getHeaderIconRes() {
        return R.drawable.ic_nav_notifications;
    }

    @Override
    protected String getHeaderBadgeText() {
        // A count of zero returns null, which hides the badge; larger counts are formatted by
        // BadgeCounter.
        return unreadCount > 0 ? BadgeCounter.getCountString(unreadCount) : null;
    }

    @Override
    protected void updateAllBadges() {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                return BadgeCounter.countNotifications(event.getOid(), ApplicationDelegate.getContext());
            }

            @Override
            protected void onPostExecute(Integer count) {
                // Set on the main thread before notifying, so observers read the new count.
                unreadCount = count;
                notifyModelChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
