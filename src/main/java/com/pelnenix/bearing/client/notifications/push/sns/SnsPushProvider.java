/*
 * Implements PushProvider on top of the Google instance-ID service. register fetches a token on a
 * background thread and reports it to the callback wrapped in an SnsPushInstance. startListening
 * and stopListening start and stop the app's listener services. Registration state is read from a
 * registrationComplete flag in the default shared preferences, and push enablement is delegated to
 * NotificationSyncHelper. startListening, stopListening and isRegistered treat a null context as a
 * no-op or false.
 */
package com.pelnenix.bearing.client.notifications.push.sns;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.notifications.push.PushProvider;
import com.pelnenix.bearing.client.notifications.push.PushTokenCallback;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.iid.InstanceID;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.concurrent.Executor;

/**
 * Implementation of the Push Provider to handle registration and observation of push events using SNS
 */
public class SnsPushProvider implements PushProvider {

    final Context context;

    public SnsPushProvider(final Context context) {
        this.context = context;
    }

    @Override
    public void register(PushTokenCallback tokenCallback) {

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    // Requests a token for the sender id held in the sns_sender_id string
                    // resource, with the GCM scope; any failure is logged and yields a null token
                    // instead of propagating.
                    return instanceID.getToken(context.getString(R.string.sns_sender_id), "GCM", null);
                } catch (Exception e) {
                    CCLogger.error("SnsPushProvider", "fetch-firebase-token", e.getMessage(), e);

                    return null;
                }
            }

            @Override
            protected void onPostExecute(String token) {
                // Runs on the main thread and is reached even when the fetch failed, so in that
                // case the callback receives an SnsPushInstance holding a null token.
                tokenCallback.onRegistered(new SnsPushInstance(token));
            }
        };

        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        AsyncTaskInstrumentation.executeOnExecutor(task, executor, new Void[0]);
    }

    @Override
    public void startListening() {
        if (context != null) {
            context.startService(new Intent(context, SnsInstanceIDListenerService.class));
        }
    }

    @Override
    public void stopListening() {
        if (context != null) {
            context.stopService(new Intent(context, SnsListenerService.class));
            context.stopService(new Intent(context, SnsInstanceIDListenerService.class));
        }
    }

    @Override
    public boolean isRegistered() {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Defaults to false when the flag was never written, so a fresh install reports itself
            // as unregistered.
            return preferences.getBoolean("registrationComplete", false);
        }

        return false;
    }

    @Override
    public boolean isPushEnabled() {
        return NotificationSyncHelper.isPushEnabled();
    }
}
