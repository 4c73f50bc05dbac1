package com.pelnenix.bearing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Broadcast receiver for screenshot events.
 * Reads the "screenshot_mode" flag and the "screenshot_nx_url" to open,
 * stores both and launches the event of the url's "eventOid" parameter.
 */
public class ScreenshotReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            boolean isScreenshotMode = intent.getBooleanExtra("screenshot_mode", false);
            String nxUrl = intent.getStringExtra("screenshot_nx_url");
            // Both values are stored before the null check, so a broadcast without a url still
            // records its mode and the absent url.
            PreferencesHelper.setIsScreenshotMode(isScreenshotMode);
            PreferencesHelper.setScreenshotNxUrl(nxUrl);
            if (nxUrl == null) {
                return;
            }
            // eventOid is null when the url lacks that parameter and is passed on unchanged.
            String eventOid = Uri.parse(nxUrl).getQueryParameter("eventOid");

            migrateAndLaunchEventNxUrl(eventOid, nxUrl);
        }
    }

    private void migrateAndLaunchEventNxUrl(final String eventOid, final String nxUrl) {
        // onReceive runs on the main thread, so the event lookup or download runs on a background
        // task.
        AsyncTaskInstrumentation.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                EventHelper.ensureEventExistsOrDownload(eventOid);
                return null;
            }
        });
    }
}
