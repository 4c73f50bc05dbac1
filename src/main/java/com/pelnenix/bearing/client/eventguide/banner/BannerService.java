/*
 * Rotates the selected event's banners on a timer for bound clients. The list loads on a
 * background thread, and each rotation picks the next banner, tells the delegate through
 * bannerTimerFired and posts the next rotation after that banner's interval. The index is stored
 * in preferences for each event, so rotation picks up where it stopped. The list reloads when the
 * event's banners or group restrictions change, when the user is updated, or when another event is
 * selected, and clients can pause and resume while keeping the time left on the current banner.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.List;

public class BannerService extends Service {

    private static final String TAG = BannerService.class.getSimpleName();
    private IBinder binder = new BannerServiceBinder();
    private BannerTimerTask task;
    /**
     * Created with the service, so it posts to the main thread; the timer task, the observer
     * callbacks and onPostExecute all run there, so the list and the indexes are touched from a
     * single thread.
     */
    private Handler handler = new Handler();
    private BroadcastReceiver receiver;
    private BannerContentObserver contentObserver;
    private int currentBannerIndex;
    private int nextBannerIndex;
    private Banner nextBanner;
    private IBannerServiceDelegate bannerServiceDelegate;
    private String eventOid;

    List<Banner> banners = new ArrayList<Banner>();
    boolean isPaused;
    private long bannerStartedTime;
    private long lastBannerDurationLeft;

    private class BannerContentObserver extends ContentObserver {
        public BannerContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Older platforms call only this overload, so it forwards to the two-argument form and
            // every change reloads.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            reloadBanners();
        }
    }

    public class BannerServiceBinder extends Binder {
        BannerService getService() {
            return BannerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before registerDataUpdateEvent, which builds its URIs from the eventOid set
        // here.
        restoreCurrentBannerIndexForEvent();
        registerDataUpdateEvent();
        task = new BannerTimerTask();
        handler.removeCallbacksAndMessages(null);
        registerBroadcastListener();
        reloadBanners();
    }

    private void restoreCurrentBannerIndexForEvent() {
        eventOid = Event.getSelectedEventOid();

        if (eventOid != null) {
            // Both indexes start at the saved current index, so after a restart the banner that
            // was showing appears again rather than being skipped.
            currentBannerIndex = nextBannerIndex = PreferencesHelper.getCurrentBannerIndexForEvent(eventOid);
        }
    }

    private void saveCurrentBannerIndexForEvent() {
        if (eventOid != null) {
            PreferencesHelper.setCurrentBannerIndexForEvent(eventOid, currentBannerIndex);
        }
    }

    @Override
    public void onDestroy() {
        saveCurrentBannerIndexForEvent();
        unregisterDataUpdateEvent();
        handler.removeCallbacksAndMessages(null);
        unregisterBroadcastListener();
        // Cleared so that a reload still running when the service stops cannot call back into a
        // client.
        bannerServiceDelegate = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setDelegate(IBannerServiceDelegate bannerServiceDelegate) {
        this.bannerServiceDelegate = bannerServiceDelegate;
    }

    public void reloadBanners() {
        // drop any rotation still scheduled for the previous banner list
        handler.removeCallbacksAndMessages(null);

        new AsyncTask<Void, Void, List<Banner>>() {
            @Override
            protected List<Banner> doInBackground(Void... params) {
                return Banner.getInstance().getEventBanners();
            }

            @Override
            protected void onPostExecute(List<Banner> localBanners) {
                // Runs on the main thread, so the list is replaced before the rotation reads it; a
                // null result leaves it empty.
                banners.clear();

                if (localBanners != null) {
                    banners.addAll(localBanners);
                }

                prepareAndTriggerBannerRotation();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public Banner getNextBanner() {
        return nextBanner;
    }

    private void registerDataUpdateEvent() {
        try {
            contentObserver = new BannerContentObserver(handler);

            // The same observer watches both URIs and their descendants, so a change under either
            // one reloads the banners.
            Uri uri = EventContentProvider.buildEntityUri(eventOid, "banners").build();
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                this.getContentResolver().registerContentObserver(uri, true, contentObserver);
            }

            uri = EventContentProvider.buildEntityUri(eventOid, "group-restrictions").build();
            if (uri != null && !TextUtils.isEmpty(uri.toString())) {
                this.getContentResolver().registerContentObserver(uri, true, contentObserver);
            }
        } catch (IllegalArgumentException e) {
            CCLogger.warn(TAG, "registerDataUpdateEvent", "The url for observer is empty or invalid - " + e.getMessage());
        }

    }

    private void unregisterDataUpdateEvent() {
        if (contentObserver != null) {
            this.getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    private void registerBroadcastListener() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.pelnenix.userUpdated".equals(action)) {
                    reloadBanners();
                } else if ("com.pelnenix.eventDidChange".equals(action)) {
                    // Prefixing an empty string turns null into the text null, which makes the
                    // comparison null-safe; nothing happens if the selected event is unchanged.
                    if (!("" + Event.getSelectedEventOid()).equals("" + eventOid)) {
                        // The order matters: the index is saved under the old eventOid before
                        // restore replaces it, and the observers move to the new event's URIs
                        // before the reload.
                        saveCurrentBannerIndexForEvent();
                        restoreCurrentBannerIndexForEvent();
                        unregisterDataUpdateEvent();
                        registerDataUpdateEvent();
                        reloadBanners();
                    }
                }
            }
        };
        IntentFilter onUserUpdatedFilter = new IntentFilter();
        onUserUpdatedFilter.addAction("com.pelnenix.userUpdated");
        onUserUpdatedFilter.addAction("com.pelnenix.eventDidChange");

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, onUserUpdatedFilter);
    }

    private void unregisterBroadcastListener() {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
    }

    void prepareAndTriggerBannerRotation() {
        isPaused = false;
        bannerStartedTime = System.currentTimeMillis();
        lastBannerDurationLeft = 0;
        long timerDurationMillis = 1000*60; // Fail-safe timeout duration is 60 seconds
        if (!banners.isEmpty()) {
            // The modulo wraps a stored or advanced index into range: with index 5 and 3 banners,
            // banner 2 shows and nextBannerIndex becomes 3, which the next tick wraps to 0.
            currentBannerIndex = (nextBannerIndex % banners.size());
            nextBanner = banners.get(currentBannerIndex);
            nextBannerIndex = currentBannerIndex + 1;
        } else {
            // With no banners the delegate is still notified, getNextBanner returns null, and a
            // retry is posted after the 60 second fallback.
            currentBannerIndex = 0;
            nextBanner = null;
        }

        // The delegate is notified before the next post, so it can read the new banner through
        // getNextBanner.
        if (bannerServiceDelegate != null) {
            bannerServiceDelegate.bannerTimerFired();
        }

        if (nextBanner != null) {
            timerDurationMillis = (nextBanner.getBannerIntervalSeconds()*1000);
        }

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(task, timerDurationMillis);
    }

    public void pauseBannerRotation() {
        // A second pause returns here, so the saved time left is not recomputed from a later
        // clock.
        if(isPaused) {
            return;
        }

        isPaused = true;

        long timerDurationMillis = 1000*60; // Fail-safe timeout duration is 60 seconds
        if(nextBanner != null) {
            timerDurationMillis = (nextBanner.getBannerIntervalSeconds()*1000);
        }
        // Time left is the interval minus the time since bannerStartedTime: a 10 second banner
        // paused 4 seconds in leaves 6000 ms.
        lastBannerDurationLeft = timerDurationMillis - (System.currentTimeMillis() - bannerStartedTime);

        handler.removeCallbacksAndMessages(null);
    }

    public void resumeBannerRotation() {
        if(!isPaused) {
            return;
        }

        isPaused = false;
        long timeLeft = 0;
        // A zero or negative remainder, meaning the interval ran out before the pause, posts the
        // rotation at once.
        if(lastBannerDurationLeft > 0) {
            timeLeft = lastBannerDurationLeft;
        }

        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(task, timeLeft);
    }

    private class BannerTimerTask implements Runnable {
        @Override
        public void run() {
            prepareAndTriggerBannerRotation();
        }
    }
}
