/*
 * Keeps badges on side menu entries. Subclasses register uri observers and broadcast receivers
 * through the add methods and override updateAllBadges to call updateBadge for their entries.
 * updateBadge counts in a thread-pool AsyncTask and, back on the main thread, writes the count
 * into every item whose url starts with the given prefix and notifies the model. onStop undoes
 * each registration recorded by the add methods.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.BadgeCounter;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A side menu section whose entries show counts (pending contacts, unread messages...). The counts are taken off
 * the main thread and again whenever the data they count changes.
 */
public abstract class BadgeableNavigationItemsModel extends NavigationItemsModel {

    private static final String TAG = BadgeableNavigationItemsModel.class.getSimpleName();

    /**
     * Every registration is recorded here so that onStop can undo exactly those.
     */
    private final UriChangeObserver uriChangeObserver;
    private final List<Pair<Uri, UriChangeObserver.ChangeObserver>> uriObservers = new ArrayList<>();
    private final List<Pair<LocalBroadcastManager, BroadcastReceiver>> receivers = new ArrayList<>();

    protected BadgeableNavigationItemsModel(Resources resources, Event event, UriChangeObserver uriChangeObserver,
                                            LocalBroadcastManager broadcastManager) {
        super(resources, event);
        this.uriChangeObserver = uriChangeObserver;
    }

    protected void addUriObserver(Uri uri, UriChangeObserver.ChangeObserver observer) {
        uriChangeObserver.addUriObserver(uri, observer);
        uriObservers.add(new Pair<>(uri, observer));
    }

    protected void addBroadcastReceiver(LocalBroadcastManager broadcastManager, String action, BroadcastReceiver receiver) {
        broadcastManager.registerReceiver(receiver, new IntentFilter(action));
        receivers.add(new Pair<>(broadcastManager, receiver));
    }

    @Override
    public void populateItems() {
        super.populateItems();
        // Every population of the items is followed by a recount of all badges.
        updateAllBadges();
    }

    protected void updateAllBadges() {
    }

    /**
     * Counts (off the main thread) and shows the count on the entries whose url starts with the given one.
     */
    protected void updateBadge(final String url, final Callable<Integer> counter) {
        // The thread pool lets several counts run side by side instead of waiting in AsyncTask's
        // default serial queue.
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    return counter.call();
                } catch (Exception e) {
                    CCLogger.warn(TAG, "updateBadge", "Unable to count the badge of " + url + ": " + e.getMessage());
                    // A failed count gives 0, which clears the badge.
                    return 0;
                }
            }

            @Override
            protected void onPostExecute(Integer count) {
                setBadge(url, count);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setBadge(String url, int count) {
        boolean changed = false;
        for (JSONObject item : getItems()) {
            if (item.optString("url").startsWith(url)) {
                try {
                    // A count of 0 or below puts null, which removes badge_text from the item.
                    item.put("badge_text", count > 0 ? BadgeCounter.getCountString(count) : null);
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e);
                }
                changed = true;
            }
        }
        if (changed) {
            // Listeners are notified only when some entry matched.
            notifyModelChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        for (Pair<Uri, UriChangeObserver.ChangeObserver> observer : uriObservers) {
            uriChangeObserver.removeUriObserver(observer.first, observer.second);
        }
        // Cleared so that another onStop does not unregister the same observers and receivers
        // again.
        uriObservers.clear();
        for (Pair<LocalBroadcastManager, BroadcastReceiver> receiver : receivers) {
            receiver.first.unregisterReceiver(receiver.second);
        }
        receivers.clear();
    }
}
