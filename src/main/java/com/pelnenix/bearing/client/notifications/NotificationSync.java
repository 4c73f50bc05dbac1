/*
 * The selected event's notifications are fetched with a blocking request and merged into the local
 * store one by one, matched by oid. The interrupt flag is shared with whoever built the task: it
 * is checked before the request and before each item, and interrupt() sets it. Error results go to
 * the optional callback. The done message goes to the messenger whenever sync returns normally,
 * including when no request was made.
 */
package com.pelnenix.bearing.client.notifications;

import android.os.Messenger;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Down sync of the selected event's notifications: GET https://{v3}/notifications?event_oid=..[&since=..] gives
 * {"notifications": [{oid, message, nx_url, published_at}], "sync_date"}; new ones are saved unread, and the
 * sync date is kept (EventSetting notificationLastSyncDate) for the next sync.
 */
public class NotificationSync implements ISyncTask {
    private final HttpClientResultCallback callback;
    private final AtomicBoolean interrupt;

    public NotificationSync(HttpClientResultCallback callback, AtomicBoolean interrupt) {
        this.callback = callback;
        // A null flag is replaced by a private one so that the checks below need no null test.
        this.interrupt = interrupt != null ? interrupt : new AtomicBoolean();
    }

    @Override
    public void sync(Messenger messenger) throws InterruptedException {
        Event event = Event.getSelectedEvent();
        // With no selected event, or when already interrupted, no request is made, but the done
        // message is still sent.
        if (event != null && !interrupt.get()) {
            CompassUriBuilder url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_PUSH_NOTIFICATIONS)
                    .appendQueryParameter("event_oid", event.getOid());
            // A missing or empty date means a first sync, so the request has no since and asks for
            // every notification.
            String since = EventSetting.settingValueForName("notificationLastSyncDate");
            if (!TextUtils.isEmpty(since)) {
                url.appendQueryParameter("since", since);
            }
            HttpResult result = CompassHttpClient.getInstance().get(url.toString(), null, null).waitForResponse();
            // Results that are neither JSON with a body nor errors are dropped without a report.
            if (result instanceof JsonHttpResult && ((JsonHttpResult) result).json != null) {
                save(event, ((JsonHttpResult) result).json);
            } else if (result instanceof ErrorHttpResult && callback != null) {
                callback.didFinishWithError(((ErrorHttpResult) result).error);
            }
        }
        // Not reached when save throws InterruptedException.
        SyncTaskHelper.sendDoneMessage(this, messenger);
    }

    private void save(Event event, JSONObject json) throws InterruptedException {
        JSONArray notifications = json.optJSONArray("notifications");
        // A response without the array skips the loop, but its sync_date is still stored.
        for (int i = 0; notifications != null && i < notifications.length(); i++) {
            // Items already handled stay saved, and the sync date is not stored, so the next sync
            // asks again from the old date.
            if (interrupt.get()) {
                throw new InterruptedException();
            }
            JSONObject item = notifications.optJSONObject(i);
            // Items without an oid are skipped because the oid is the match key.
            if (item == null || TextUtils.isEmpty(item.optString("oid"))) {
                continue;
            }
            Notification notification = SyncObject.findFirstByOid(Notification.class, item.optString("oid"));
            // Only new notifications start unread; existing ones keep their state while their
            // fields are overwritten.
            if (notification == null) {
                notification = new Notification();
                notification.setOid(item.optString("oid"));
                notification.put("notification_state", Notification.NotificationState.UNREAD.getValue());
            }
            notification.put("message", item.optString("message"));
            // The null fallback stores null for a missing key, unlike message, which gets
            // optString's default.
            notification.put("nx_url", item.optString("nx_url", null));
            notification.put("published_at", item.optString("published_at", null));
            notification.save();
        }
        // Stored only after every item has been handled, so an interrupted save repeats from the
        // old date.
        if (!TextUtils.isEmpty(json.optString("sync_date"))) {
            EventSetting.saveSettingValueForName(json.optString("sync_date"), "notificationLastSyncDate");
        }
        // Observers are told whenever the list had entries, even if every entry was skipped.
        if (notifications != null && notifications.length() > 0) {
            ApplicationDelegate.getContext().getContentResolver().notifyChange(
                    EventContentProvider.buildEntityUri(event, "notifications").build(), null);
            Notification.forceNotifyObservers();
        }
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void interrupt() {
        // A running sync stops only at its next check, before the request or before the next item.
        interrupt.set(true);
    }
}
