package com.pelnenix.bearing.client.eventguide.sync.upsync;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpDispatch;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRetryTask;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.bearing.net.queue.QueuedShareItem;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The up sync: when started, then every minute while the device is online and the user logged in, it sends the
 * changes that could not be sent when they were made: the queued {@link QueuedShareItem}s (oldest first), then the
 * selected event's requests kept for a retry (bookmarks, schedule items, notes, ratings... see {@link HttpRetryTask}).
 * A request that fails for want of a connection or a login stays for the next pass; one the server refuses is dropped.
 */
public class UpSyncClientThread extends Thread {
    private static final long PAUSE = TimeUnit.MINUTES.toMillis(1);

    private final UpsyncCache upSyncCache = new UpsyncCache();
    private volatile boolean syncing;
    private volatile boolean stopped;   // kept apart from the interrupt flag, which a request waiting may clear

    public UpSyncClientThread() {
        super("UpSyncThread");
    }

    public UpsyncCache getUpSyncCache() {
        return upSyncCache;
    }

    public boolean isSyncing() {
        return syncing;
    }

    @Override
    public void interrupt() {
        stopped = true;
        super.interrupt();
    }

    @Override
    public void run() {
        while (!stopped) {
            syncing = true;
            try {
                upSync();
            } finally {
                syncing = false;
            }
            try {
                Thread.sleep(PAUSE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void upSync() {
        if (!NetworkAvailabilityCheck.isOnline() || !AuthenticationHelper.isAuthenticated()) {
            return;
        }
        for (QueuedShareItem item : upSyncCache.items()) {
            if (stopped) {
                return;
            }
            HttpResult result = send(item);
            if (result instanceof ErrorHttpResult && new HttpDispatch.Callback().shouldRetry(null, (ErrorHttpResult) result)) {
                return;
            }
            upSyncCache.remove(item);
        }
        String eventOid = Event.getSelectedEventOid();
        if (eventOid != null && !stopped) {
            new HttpRetryTask(eventOid).run();
        }
    }

    /** Sends the queued request; null if there is nothing left to send (its item is no longer on the device). */
    private HttpResult send(QueuedShareItem item) {
        CompassHttpClient client = CompassHttpClient.getInstance();
        if (item.getMethod() == QueuedShareItem.Method.DELETE) {
            return client.delete(item.getUrl(), null, null).waitForResponse();
        }
        SyncObject object = item.getItem();
        if (!(object instanceof IUpSyncable) || item.getMethod() == QueuedShareItem.Method.GET) {
            return null;
        }
        IUpSyncable upSyncable = (IUpSyncable) object;
        JSONObject body = UpSyncHelper.getParamsForSyncObject(upSyncable, false);
        HttpResult result = item.getMethod() == QueuedShareItem.Method.POST
                ? client.post(item.getUrl(), body, (JSONObject) null).waitForResponse()
                : client.put(item.getUrl(), body, (JSONObject) null).waitForResponse();
        if (result instanceof JsonHttpResult) {
            upSyncable.onSyncSuccess(((JsonHttpResult) result).json);
        }
        return result;
    }
}
