/*
 * Logs the user out on a background task while a progress dialog is shown. onPreExecute locks
 * rotation, shows the dialog and regenerates the analytics session id. doInBackground posts to the
 * log-out URL when a token exists and then clears local log-in data. onPostExecute dismisses the
 * dialog, notifies the delegate and unlocks rotation. The dialog is dismissed and shown again as
 * the activity detaches and reattaches.
 */
package com.pelnenix.bearing.client.account;

import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.CCAnalyticsExtentions;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;

import org.json.JSONObject;

/**
 * The activity may be null, in which case no dialog is shown and rotation is not locked.
 */
public class CleanupLogoutTask extends CustomAsyncTask<Void, Void, Void>{
    private ThemedProgressDialogFragment progressDialogFragment;
    private CleanupLogoutTaskDelegate delegate;
    private FragmentActivity activity;

    public CleanupLogoutTask(FragmentActivity activity, CleanupLogoutTaskDelegate delegate) {
        super(activity);
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (activity != null) {
            ScreenLocker.disableScreenRotation(activity);
        }

        showProgressDialog();
        CCAnalyticsExtentions.regenerateSessionId(ApplicationDelegate.getContext());
    }

    @Override
    protected void onActivityDetached() {
        dismissProgressDialog();
    }

    @Override
    protected void onActivityAttached() {
        showProgressDialog();
    }

    private void showProgressDialog() {
        if (activity == null) {
            return;
        }

        // A new fragment is made after each dismissal; app styling applies when no event is
        // selected.
        if (progressDialogFragment == null) {
            progressDialogFragment = new ThemedProgressDialogFragment();
            progressDialogFragment.setTitle(this.activity.getString(R.string.dialog_log_out));

            if(Event.getSelectedEvent() == null) {
                progressDialogFragment.setStyle(ThemedProgressDialogFragment.Style.APP);
            }
        }

        // A finishing activity gets no dialog, but the fragment is kept for a later attach.
        if (!activity.isFinishing()) {
            progressDialogFragment.show(activity.getSupportFragmentManager(), "themed_progress_dialog_fragment");
        }
    }

    private void dismissProgressDialog() {
        if (progressDialogFragment != null) {
            // dismissAllowingStateLoss() avoids an IllegalStateException once the activity state has been saved.
            progressDialogFragment.dismissAllowingStateLoss();
        }
        progressDialogFragment = null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (AuthenticationHelper.isAuthenticated()) {
            AuthenticationHelper helper = new AuthenticationHelper();
            String logoutUrl = helper.buildLogOutUrl();

            CompassHttpClient httpClient = CompassHttpClient.getInstance();
            httpClient.post(logoutUrl, null, (JSONObject) null).waitForResponse();
            // The local copy is cleaned up whatever the back end answers.
        }

        // Runs even when no token exists, so local data is cleared in every case.
        AuthenticationHelper.cleanupLogout();
        return null;
    }

    @Override
    protected void onPostExecute(Void anything) {
        super.onPostExecute(anything);

        dismissProgressDialog();
        if (delegate != null) {
            delegate.cleanupFinished();
        }

        // Rotation is unlocked last, after the delegate has run.
        if (activity != null) {
            ScreenLocker.enableScreenRotation(activity);
        }
    }
}
