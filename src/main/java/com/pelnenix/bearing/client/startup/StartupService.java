package com.pelnenix.bearing.client.startup;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.AppDatabaseOpenHelper;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseManager;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.unpack.BundledEventUnpacker;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.util.StringUtility;

/*
 * Handles Tasks needed
 * * Database check and migration
 * * filesystem check to copy bundled files from the assets folder
 * * copying and unpacking of bundled/packaged events
 */
public class StartupService extends JobIntentService {
    private static final String TAG = "StartupService";
	private StartupState state = StartupState.INIT;

    /**
     * Each state holds its start and span as a share of 85, so 85 is the full bar. INIT covers
     * 0–20, UNPACK_EVENTS 20–60 and UNPACK_APP_DB 60–85.
     */
    private enum StartupState {
        INIT(0.0f, 20.0f),
        UNPACK_EVENTS(20.0f, 40.0f),
        UNPACK_APP_DB(60.0f, 25.0f);

        private float _value;
        private float _maxForState;

        StartupState(float value, float max) {
            this._value = value/85.0f;
            this._maxForState = max/85.0f;
        }

        public float value() {
            return _value;
        }

        public float maxFoState() {
            return _maxForState;
        }

        /**
         * Only values above 100 are clamped. Example: UNPACK_EVENTS at 50 gives ceil((20 + 0.5 ×
         * 40) / 85 × 100) = ceil(47.06) = 48.
         */
        public int totalForProgress(int progress) {
            if (progress > 100) progress = 100;
            float stateProgress = progress/100.0f*maxFoState();
            return (int)Math.ceil((value() + stateProgress)*100);
        }
    }

    /**
     * Enqueues startup work for this service.
     *
     * @param context The application context.
     * @param intent The Intent to dispatch to {@link #onHandleWork}.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, StartupService.class, R.id.startup_service_job, intent);
    }
    @Override
    protected void onHandleWork(Intent intent) {

		//reset the release version
		AnalyticsEngine.resetReleaseVersion();

		// This must be read before initDbAndFileSystem, which can store a new app DB version.
		boolean freshInstall = PreferencesHelper.getAppDbVersion() == 0;

        Intent bcast = new Intent("com.pelnenix.SPLASH_TASK_STARTED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
        // This intent is reused below, so the message and progress extras added later go out
        // together in the same broadcast.
        bcast = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS").putExtra("progress", state.totalForProgress(0));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
        // Check that the database is working and needs to be copied/upgraded
        initDbAndFileSystem();
        // If the events step runs, state changes to UNPACK_EVENTS, and the final broadcast reports
        // ceil(60 / 85 × 100) = 71 instead of the full bar.
        state = StartupState.UNPACK_APP_DB;
        // Copy and unpack initial packaged events
        if (!PreferencesHelper.getIsAppStartupTaskFinished()) {
            state = StartupState.UNPACK_EVENTS;
            bcast.putExtra("message", getResources().getString(R.string.directory_unpack_events_message));
            LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
            unpackPackagedEvents();
        }
        bcast.putExtra("progress", state.totalForProgress(100));
        LocalBroadcastManager.getInstance(this).sendBroadcast(bcast);
        doSecondaryStartup(freshInstall);


        Intent finishedIntent = new Intent("com.pelnenix.SPLASH_TASK_FINISHED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(finishedIntent);

        // Mark the startup task as finished
        PreferencesHelper.setIsAppStartupTaskFinished(true);

        // The finished flag is stored after the finished broadcast. If the work stops before that
        // point, startupTaskNeeded still reports true.
        stopSelf();
    }

    /**
     * Check that the app database needs to be copied and/or migrated
     */
    protected void initDbAndFileSystem() {
        // Clearing the finished flag makes the event unpacking run again after a database recopy.
        if(DataMigrationManager.getInstance().databaseRecopyNeeded())
        {
            // This lets the startup service continue on to the next steps if we come back in to this method without the initial startup task finishing
            PreferencesHelper.setIsAppStartupTaskFinished(false);

            //Only copy and migrate db if we need to.
            final DatabaseManager dbMgr = new DatabaseManager();

            dbMgr.inflateAndMigrateBundledAppDb(new ILongRunningProcessDelegate() {
                @Override
                public void processDidUpdateToPercentComplete(int percent) {
                    if(percent < 0) {
                        percent = 0;
                    }
                    if(percent > 100) {
                        percent = 100;
                    }
                    Intent bcast = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS").putExtra("progress", percent);
                    LocalBroadcastManager.getInstance(StartupService.this).sendBroadcast(bcast);
                }

                @Override
                public void processDidComplete(Object result) {
                    PreferencesHelper.setAppDbVersion(AppDatabaseOpenHelper.APP_DB_VERSION);
                    HostProviderManager.appDatabaseMigrationOccurred();
                }

                @Override
                public void processDidError(String message, Exception e) {

                }
            });

            // The user is reloaded and announced only after the bundled database has been
            // replaced.
            User.getInstance().reload();

            Intent bcast = new Intent("com.pelnenix.userUpdated");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(bcast);
        }

        //Copy assets files to the filesystem if filesystem versions don't match, or are missing.
        StorageManager.initAssetFileSystem();
    }

    /**
     * Check for events zip files from Event Packager and unpack them
     */
    protected void unpackPackagedEvents() {
        BundledEventUnpacker packager = new BundledEventUnpacker();
        // This return must stay ahead of the division by count.
        if (packager.isEmpty()) {
            return;
        }
        int count = packager.getCount();
        // The events state advances by about 40 of its 100 in total. Example: 3 events give
        // ceil(40 / 3) = 14 each, so 14, 28, 42, and totalForProgress(42) = ceil((20 + 16.8) / 85
        // × 100) = 44.
        int incrementPercent = (int) Math.ceil(40.0f / count);
        BundledEventUnpackDelegate delegate = new BundledEventUnpackDelegate(new PublishUnpackedProgressDelegate(), incrementPercent, state.totalForProgress(0));
        int progress = 0;
        for (int i=0; i < count; i++) {
            packager.next(delegate);
            progress += incrementPercent;
            delegate.setTotalProgress(state.totalForProgress(progress));
        }
    }

    public static class PublishUnpackedProgressDelegate {
        public void publishUnpackProgress(int progress) {
            Context cx = ApplicationDelegate.getContext();
            // Without a context there is nothing to broadcast with, so skip the update

            if (cx == null) {
                return;
            }

            Intent bcast = new Intent("com.pelnenix.SPLASH_TASK_PROGRESS").putExtra("progress", progress);
            LocalBroadcastManager.getInstance(cx).sendBroadcast(bcast);

        }
    }

    public void doSecondaryStartup(boolean freshInstall) {
        AnalyticsEngine.startAnalytics();

		//reset the last sync time if upgrading from older release version
		String prevVersion = PreferencesHelper.getAppReleaseVersion();
		// This runs only on upgrades, not fresh installs, and only when the stored release version
		// compares lower than "5.30".
		if(!freshInstall && StringUtility.compareReleaseVersions(prevVersion, "5.30") < 0) {
			EventSetting.resetLastSyncDateForDownloadedEvents(this);
		}
		// The current release version is stored after the comparison, so the reset happens once
		// per such upgrade.
		PreferencesHelper.setAppReleaseVersion(this.getString(R.string.cc_release_version));
    }

    /**
     * Startup work is needed when the database must be recopied or the last run never stored its
     * finished flag.
     */
    public static boolean startupTaskNeeded() {
        return (DataMigrationManager.getInstance().databaseRecopyNeeded() || !PreferencesHelper.getIsAppStartupTaskFinished());
    }
}
