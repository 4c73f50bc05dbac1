/*
 * Opens an event that is already stored: it loads the event by oid, migrates its database on a
 * background task, and then either starts SplashController or shows an error dialog whose OK
 * button goes back. The first open of an oid marks it as opened and registers it for
 * notifications. onResume starts the task only when none is pending, and onPostExecute drops the
 * result if the activity is paused or finishing. Because the task reference is cleared even when
 * the result is dropped, the next resume runs the migration again.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CheckAccessTokenExpiry;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.util.AndroidUtility;

/**
 * Handles event migration to the latest/correct data model version and related
 * error cases before opening the event.
 */
public class EventOpeningActivity extends BaseGameActivity implements IScreenLockable {

    String eventOid;
    String eventName;
    String eventSecret;
    /**
     * Set in onPause and cleared in onResume; checked by onPostExecute to decide whether to act on
     * the result.
     */
    boolean onPauseCalled;
    Event event;
    /**
     * Non-null while a migration is running; cleared in onPostExecute whether or not the result
     * was used.
     */
    AsyncTask migrationTask;

    /**
     * The extra keys here must match the strings read in onCreate.
     */
    public static Intent buildEventOpeningIntent(Context context, String eventOid, String eventName, String eventSecret) {
        Intent intent = new Intent(context, EventOpeningActivity.class);
        intent.putExtra("eventOid", eventOid);
        intent.putExtra("eventName", eventName);
        intent.putExtra("eventSecret", eventSecret);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateLockState();
        setContentView(R.layout.event_opening_layout);

        eventOid = getIntent().getStringExtra("eventOid");
        eventName = getIntent().getStringExtra("eventName");
        eventSecret = getIntent().getStringExtra("eventSecret");

        // Registration runs only the first time an oid is opened, because the flag is set just
        // before it.
        if (!PreferencesHelper.hasEventOpenedBefore(eventOid)) {
            PreferencesHelper.setHasEventOpenedBefore(eventOid, true);
            NotificationSyncHelper.registerForEventNotifications(eventOid);
        }

        TextView eventNameTextView = findViewById(R.id.downloading_progress_hint);
        eventNameTextView.setText(getString(R.string.event_loading_opening_help_text, eventName));
        showSpinner();
    }

    private void showSpinner() {
        boolean isCustomApp = ApplicationDelegate.isCustomApp();
        if (!isCustomApp) {
            findViewById(R.id.progress_spinner).setVisibility(View.GONE);
            findViewById(R.id.attendee_hub_progress_spinner).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AndroidUtility.dismissKeyboard(this);
        onPauseCalled = false;
        // Starts a migration only when none is pending, so resuming while one runs does not start
        // a second.
        if (migrationTask == null) {
            executeEventMigrationTask();
        }
    }

    public void executeEventMigrationTask() {
        migrationTask = new AsyncTask<Void, Void, EventDatabaseMigrationUtility.MigrationStatus>() {
            @Override
            protected EventDatabaseMigrationUtility.MigrationStatus doInBackground(Void... voids) {
                // Loaded on the background thread and kept in the field so that launchEvent can
                // pass it to SplashController.
                event = Event.findFirstByOid(Event.class, eventOid);
                return EventDatabaseMigrationUtility.migrateDatabaseTo300(eventOid);
            }

            @Override
            protected void onPostExecute(EventDatabaseMigrationUtility.MigrationStatus status) {
                migrationTask = null;
                if (!isFinishing() && !onPauseCalled) {
                    // A null status is treated as a general migration error.
                    if (status != null) {
                        openEventWithMigrationResult(status);
                    } else {
                        showGeneralMigrationError();
                    }
                }
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        super.onPause();
        onPauseCalled = true;
    }

    /**
     * Launch the event specified in the intent that was passed, if migration result is {@link EventDatabaseMigrationUtility.MigrationStatus#SUCCESS}.
     * Handle the various error cases.
     *
     * @param status Status code from database migration utility
     */
    protected void openEventWithMigrationResult(EventDatabaseMigrationUtility.MigrationStatus status) {
        // Only these three statuses are handled; any other value leaves the screen as it is.
        switch (status) {
            case SUCCESS:
                launchEvent();
                break;
            case OUT_OF_SPACE_ERROR:
                showOutOfSpaceError();
                break;
            case GENERAL_ERROR:
                showGeneralMigrationError();
                break;
        }
    }

    /**
     * Launches the {@link SplashController} activity with the selected event, then finishes this activity
     */
    private void launchEvent() {
        // The event is selected and its banner index reset to 0 before SplashController starts;
        // the access checks follow, and this activity finishes.
        Event.setSelectedEvent(event);
        PreferencesHelper.setCurrentBannerIndexForEvent(eventOid, 0);
        Intent intent = new Intent(this, SplashController.class);
        intent.putExtra("com.pelnenix.activeEvent", event);
        startActivity(intent);
        AuthenticationHelper.checkUserAccess(this);
        CheckAccessTokenExpiry.checkWhileOnline();
        finish();
    }

    /**
     * Show a dialog fragment with a message indicating there is not enough space to open the event.
     */
    private void showOutOfSpaceError() {
        // OK goes back to the previous screen rather than retrying the migration.
        AlertDialogFragment.buildAndShowDialog(R.string.event_download_failed_to_open_event_dialog_title,
                R.string.event_database_migration_out_of_space_error_message, R.string.universal_ok, this,
                new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialog) {
                        onBackPressed();
                    }
                });
    }

    /**
     * Show a dialog fragment with a general error message indicating the event cannot be migrated/opened.
     */
    private void showGeneralMigrationError() {
        // Shown for GENERAL_ERROR and for a null migration status; OK goes back.
        AlertDialogFragment.buildAndShowDialog(R.string.event_download_failed_to_open_event_dialog_title,
                R.string.directory_event_open_failed_message, R.string.universal_ok, this,
                new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialog) {
                        onBackPressed();
                    }
                });
    }

    public void updateLockState() {
        ScreenLocker.updateLockState(this);
    }
}
