/*
 * Runs the screen shown while one event downloads after a user request, and talks to the download
 * service in two ways: through a bound Messenger for requests and through local broadcasts for
 * progress. Each onStart binds the service and registers a DownloadReceiver, and each onStop
 * undoes both, so the download request is sent again on every new connection. When the download
 * completes, per-event preferences are recorded, the event is selected and handed to
 * SplashController, and the activity finishes. Back, the cancel button and the offline dialog all
 * go through onBackPressed, which logs the cancel, asks the service to stop and resets the data
 * center.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.accounts.NetworkErrorException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.analytics.facts.CCDirectoryActionFact;
import com.pelnenix.bearing.analytics.facts.CCDirectoryActionItem;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CheckAccessTokenExpiry;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadRequest;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventdirectory.view.DownloadProgressBar;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.HostProviderManager;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LightWeightEvent;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.AppContentProvider;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.AndroidUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.pelnenix.view.util.ProgressUtil;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Handles event downloading initiated by user UI actions (such as tapping
 * an event cell's download button), during which it waits for an appropriate
 * event first download broadcast to move forward with opening the event
 * via {@link SplashController}, or else to cancel into the prior screen.
 */
public class EventDownloadingActivity extends BaseGameActivity implements DownloadReceiver.DownloadReceiverDelegate, IScreenLockable,
        ManagedPermissionActivity {

    /**
     * Log tag for the warning written by cancelDownload.
     */
    static final String TAG = EventDownloadingActivity.class.getSimpleName();

    /**
     * Intent extra keys written by buildEventDownloadingIntent and read back in onCreate, so both
     * sides must use the same constants.
     */
    private static final String EXTRA_EVENT_OID = "eventOid";
    private static final String EXTRA_DIRECTORY_INFO_URL = "directoryInfoUrl";
    private static final String EXTRA_LIGHTWEIGHT_EVENT = "lightWeightEvent";
    private static final String EXTRA_INITIATED_FROM_EMAIL = "initiatedFromEmail";
    private static final String ANALYTICS_EMAIL = "email";
    private static final String ANALYTICS_DIRECTORY = "directory";
    private static final String ANALYTICS_EVENT = "event";
    private static final String EXTRA_METRIC_CONTEXT = "metricContext";

    private String eventOid;
    String directoryInfoUrl;
    Messenger eventDownloadService;
    boolean eventDownloadServiceBound;

    /**
     * Counted down when the service connects, and replaced with a fresh latch of count 1 on each
     * unbind, so every binding starts out closed.
     */
    CountDownLatch countDownLatch = new CountDownLatch(1);
    private LightWeightEvent lightWeightEvent;
    private PermissionManager permissionManager;

    private boolean initiatedFromEmail;

    private TrackedParameterContext metricContext;

    /**
     * On each connection the binder is wrapped in a Messenger, marked as bound, the latch is
     * released and the download request is sent, so a rebind after onStop/onStart repeats the
     * request.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            eventDownloadService = new Messenger(service);
            eventDownloadServiceBound = true;
            countDownLatch.countDown();
            sendMessageToEventDownloadService(eventOid, directoryInfoUrl);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the Messenger cleared, both sendMessageToEventDownloadService and
            // cancelDownload skip sending until the next connection.
            eventDownloadService = null;
            eventDownloadServiceBound = false;
        }
    };

    /**
     * Non-null only while registered with LocalBroadcastManager; the unregister method relies on
     * this null check, so calling it several times is harmless.
     */
    private DownloadReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before the layout is inflated.
        updateLockState();
        setContentView(R.layout.event_downloading_layout);

        permissionManager = new PermissionManager(this);
        // Any missing extra comes back as null, or false for the email flag; updateEventName and
        // cancelDownload tolerate a null lightWeightEvent.
        eventOid = getIntent().getStringExtra(EXTRA_EVENT_OID);
        directoryInfoUrl = getIntent().getStringExtra(EXTRA_DIRECTORY_INFO_URL);
        lightWeightEvent = getIntent().getParcelableExtra(EXTRA_LIGHTWEIGHT_EVENT);
        initiatedFromEmail = getIntent().getBooleanExtra(EXTRA_INITIATED_FROM_EMAIL, false);
        metricContext = (TrackedParameterContext) getIntent().getSerializableExtra(EXTRA_METRIC_CONTEXT);

        DownloadProgressBar progressBar = (DownloadProgressBar) findViewById(R.id.downloading_progress_bar);
        // Ties the progress bar view to this event's oid.
        progressBar.setOid(eventOid);

        updateEventName();
        findViewById(R.id.cancel_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel button reuses onBackPressed, so it cancels the same way the system
                // back button does.
                onBackPressed();
            }
        });
        showSpinner();
    }

    /**
     * Non-custom apps swap the default spinner for the hub spinner; custom apps keep whatever the
     * layout shows.
     */
    private void showSpinner() {
        boolean isCustomApp = ApplicationDelegate.isCustomApp();
        if (!isCustomApp) {
            findViewById(R.id.progress_spinner).setVisibility(View.GONE);
            findViewById(R.id.attendee_hub_progress_spinner).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Same as the full builder, with initiatedFromEmail fixed to false.
     */
    public static Intent buildEventDownloadingIntent(Context context, String eventOid, String directoryInfoUrl, LightWeightEvent event, TrackedParameterContext metricContext) {
        return buildEventDownloadingIntent(context, eventOid, directoryInfoUrl, event, false, metricContext);
    }

    public static Intent buildEventDownloadingIntent(Context context, String eventOid, String directoryInfoUrl, LightWeightEvent event,
                                                     boolean initiatedFromEmail, TrackedParameterContext metricContext) {
        Intent intent = new Intent(context, EventDownloadingActivity.class);
        intent.putExtra(EXTRA_EVENT_OID, eventOid);
        intent.putExtra(EXTRA_DIRECTORY_INFO_URL, directoryInfoUrl);
        intent.putExtra(EXTRA_LIGHTWEIGHT_EVENT, event);
        intent.putExtra(EXTRA_INITIATED_FROM_EMAIL, initiatedFromEmail);
        intent.putExtra(EXTRA_METRIC_CONTEXT, metricContext);
        return intent;
    }


    /**
     * Shows the formatted "downloading" hint when a name is known, and otherwise clears the text.
     * It is called once in onCreate and again in onDownloadStart, once server details may supply
     * the name.
     */
    private void updateEventName() {
        TextView eventNameTextView = findViewById(R.id.downloading_progress_hint);
        String eventName = lightWeightEvent != null ? lightWeightEvent.getName() : null;
        if (!TextUtils.isEmpty(eventName)) {
            eventNameTextView.setText(getString(R.string.event_loading_downloading_help_text, eventName));
        } else {
            eventNameTextView.setText("");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restyled on every resume; stylingProgressBar returns early if the view is missing.
        ProgressBar indeterminateProgressBar = findViewById(R.id.downloading_progress_bar);
        stylingProgressBar(indeterminateProgressBar);
    }

    private void stylingProgressBar(ProgressBar indeterminateProgressBar) {
        if (indeterminateProgressBar == null) {
            return;
        }

        // Applies the app theme first, then overrides both tints: a light grey track and the app
        // button colour for progress, each with SRC_IN.
        ProgressUtil.themeIndeterminateProgressBarWithAppTheme(indeterminateProgressBar);

        indeterminateProgressBar.setProgressBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.cc_light_grey)));
        indeterminateProgressBar.setProgressBackgroundTintMode(PorterDuff.Mode.SRC_IN);

        indeterminateProgressBar.setProgressTintList(ColorStateList.valueOf(getResources().getColor(R.color.app_button_color)));
        indeterminateProgressBar.setProgressTintMode(PorterDuff.Mode.SRC_IN);
    }

    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AndroidUtility.dismissKeyboard(this);
        // Paired with onStop: the service is bound and the receiver registered only while the
        // activity is started.
        bindEventDownloadService();
        registerEventDownloadBroadcastReceiver();

        CCAnalyticsExtentions.trackFact(() -> {
            // The analytics source is "email" or "directory" depending on the intent flag, and the
            // type is always "event".
            String from = initiatedFromEmail ? ANALYTICS_EMAIL : ANALYTICS_DIRECTORY;
            String type = ANALYTICS_EVENT;
            String oid = eventOid;
            String usid = null;
            return new CCDirectoryActionFact(new CCDirectoryActionItem(from, type, oid, usid, null));
        });
        //Implementing delay so that banner can load
        new Handler().postDelayed(() -> new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... eventOid) {
                try {
                    // download bitmaps for dashboard
                    NotificationSyncHelper.createDashboardImageCache(EventDownloadingActivity.this, eventOid[0], true);
                    // download all banner images for slider.
                    NotificationSyncHelper.createBannerCache(EventDownloadingActivity.this, eventOid[0], true);
                    // download notification icon for custom apps and cache
                    NotificationSyncHelper.initializeAndroidNotificationIcon(EventDownloadingActivity.this);
                } catch (Exception e) {

                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, eventOid), 300);
        // The offline dialog is shown even though the service has already been bound; its OK
        // button backs out and cancels.
        if (!NetworkAvailabilityCheck.isOnline()) {
            showDeviceOfflineDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding and unregistering here means no download callbacks reach a stopped activity.
        unbindEventDownloadService();
        unregisterEventDownloadBroadcastReceiver();
    }

    private void bindEventDownloadService() {
        Intent intent = new Intent(this, EventDownloadService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void unbindEventDownloadService() {
        // The bound flag is cleared and the latch reset before unbinding, so a second call does
        // nothing and the next connection starts from a closed latch.
        if (eventDownloadServiceBound) {
            eventDownloadServiceBound = false;
            countDownLatch = new CountDownLatch(1);
            unbindService(serviceConnection);
        }
    }

    @Override
    public PermissionManager getPermissionManager() {
        return permissionManager;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results are delegated entirely to the PermissionManager created in onCreate.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * If a dialog with this tag already exists, for example after recreation, only its listener is
     * reattached, so no duplicate is shown. The new dialog is not cancelable, so OK, which calls
     * onBackPressed, is the only way out.
     */
    private void showDeviceOfflineDialog() {

        AlertDialogFragment.DialogOnClickListener dialogOnClickListener = new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                EventDownloadingActivity.this.onBackPressed();
            }
        };

        String tag = "dialogTagDeviceOffline";
        AlertDialogFragment alertDialogFragment = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (alertDialogFragment != null) {
            alertDialogFragment.setDelegate(dialogOnClickListener);
            return;
        }
        alertDialogFragment = AlertDialogFragment.newInstance();
        alertDialogFragment.setArguments(getString(R.string.directory_offline_download_event_modal_header),
                getString(R.string.directory_offline_download_event_modal_message),
                getString(R.string.universal_ok));
        alertDialogFragment.setDelegate(dialogOnClickListener);
        alertDialogFragment.setCancelable(false);
        alertDialogFragment.show(getSupportFragmentManager(), tag);
    }

    private void registerEventDownloadBroadcastReceiver() {
        // Unregistering first prevents a second receiver being registered if onStart runs without
        // a matching onStop.
        unregisterEventDownloadBroadcastReceiver();
        broadcastReceiver = new DownloadReceiver(this, ANALYTICS_EVENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, broadcastReceiver.getIntentFilter());
    }

    /**
     * This screen ignores progress updates.
     */
    @Override
    public void onDownloadUpdate(JSONObject event, int progressPercent) {
    }

    @Override
    public void onDownloadStart(JSONObject detailsJSON) {
        // If the details cannot be parsed into an Event, the previous lightWeightEvent is kept and
        // only the name text is refreshed.
        Event event = Event.fromJSON(detailsJSON);
        if (event != null) {
            lightWeightEvent = LightWeightEvent.fromEvent(event);
        }

        updateEventName();
    }

    @Override
    public void onDownloadComplete(JSONObject eventJSON) {
        // Observers of the events URI are notified first. The banner index uses the oid from the
        // downloaded JSON, while the opened flag, notification registration and data center use
        // the oid from the intent.
        getContentResolver().notifyChange(AppContentProvider.getEventsUri(), null);
        Event event = Event.fromJSON(eventJSON);
        PreferencesHelper.setCurrentBannerIndexForEvent(event.getOid(), 0);
        PreferencesHelper.setHasEventOpenedBefore(eventOid, true);
        NotificationSyncHelper.registerForEventNotifications(eventOid);
        PreferencesHelper.setEventDataCenter(eventOid, HostProviderManager.getCurrentDataCenter());

        // broadcast receiver's onReceive should not get triggered after this point, therefore
        //start open activity and finish this activity.
        Event.setSelectedEvent(event);
        Intent intent = new Intent(this, SplashController.class);
        intent.putExtra("com.pelnenix.activeEvent", event);

        // Unregistered before SplashController starts, so no further download broadcasts reach
        // this activity while it finishes.
        unregisterEventDownloadBroadcastReceiver();

        startActivity(intent);
        AuthenticationHelper.checkUserAccess(this);
        CheckAccessTokenExpiry.checkWhileOnline();
        finish();
    }

    @Override
    public void onDownloadError(Exception error) {
        // The data center is reset on every error. A NetworkErrorException reuses the offline
        // dialog; any other error shows a short toast through the application context.
        HostProviderManager.resetDataCenterToDefault();
        if (error instanceof NetworkErrorException) {
            showDeviceOfflineDialog();
        } else {
            Toast.makeText(ApplicationDelegate.getContext(), R.string.directory_event_download_failed_toast, Toast.LENGTH_SHORT).show();
        }
    }

    private void unregisterEventDownloadBroadcastReceiver() {
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * Sends event download failure broadcast for the specified event.
     *
     * @param eventOid oid of the event whose download failed
     */
    final void sendEventPrepareFailedBroadcast(final String eventOid) {
        // A local broadcast carrying the event oid, sent when the request message cannot be
        // delivered to the service.
        Intent intent = new Intent("com.pelnenix.event.DownloadError");
        intent.putExtra("EventDownloadService.Extra.EventOid", eventOid);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void sendMessageToEventDownloadService(String eventOid, String directoryInfoUrl) {
        // A no-op until the service connects; onServiceConnected calls this again at that point.
        if (eventDownloadService == null) {
            return;
        }

        EventDownloadRequest.Builder reqBuilder = new EventDownloadRequest.Builder();
        // The built request travels as the Message's obj, flagged as user-initiated, together with
        // the directory info URL and the oid.
        reqBuilder.taskType(3).isUserInitiated(true)
                .directoryInfoUrl(directoryInfoUrl).eventOid(eventOid);
        Message msg = Message.obtain(null, 3, reqBuilder.build());
        try {
            eventDownloadService.send(msg);
        } catch (RemoteException e) {
            // report error
            sendEventPrepareFailedBroadcast(eventOid);
        }
    }

    @Override
    public void onBackPressed() {
        // Cancellation runs before super.onBackPressed, so the cancel message goes out while the
        // Messenger is still set.
        cancelDownload();
        super.onBackPressed();
    }

    /**
     * Logs the cancel action and asks the download service to cancel the download of this event.
     */
    private void cancelDownload() {
        // A missing event only logs a warning; the cancel metric is still logged with a null
        // event.
        if (lightWeightEvent == null) {
            CCLogger.warn(TAG, "Cancelling download without LightWeightEvent present");
        }
        AnalyticsEngine.logEventDirectoryMetrics(
                metricContext, TrackedActionType.EVENT_DIRECTORY_ACTION,
                lightWeightEvent, TrackedParameterValue.EVENT_ACTION_CANCEL
        );
        if (eventDownloadService != null) {
            // The cancel message carries the event oid as its obj. Delivery failures are ignored
            // because the screen is closing anyway.
            Message msg = Message.obtain(null, 7, eventOid);
            try {
                eventDownloadService.send(msg);
            } catch (RemoteException | NullPointerException e) {
                //ignore we are leaving the app
            }
        }
        // The data center is reset whether or not the cancel message was sent.
        HostProviderManager.resetDataCenterToDefault();
    }

    @Override
    public void finish() {
        // Covers every finish path, including onDownloadComplete, so no broadcast is delivered
        // after finishing.
        unregisterEventDownloadBroadcastReceiver();
        super.finish();
    }
}
