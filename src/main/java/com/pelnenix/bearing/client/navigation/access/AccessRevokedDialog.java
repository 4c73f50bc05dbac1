/*
 * Shows a dialog that the user cannot cancel, telling them their access was revoked. Pressing OK
 * logs them out. onStart and onStop report to the monitoring agent's ApplicationStateMonitor so
 * that it counts this dialog as a started and stopped activity.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.widget.GuideActivity;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
public class AccessRevokedDialog extends DialogFragment implements TraceFieldInterface {

    public static final String FRAGMENT_TAG = "AccessRevokedDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Logging out goes through the host GuideActivity when there is one; otherwise it falls
        // back to the static AuthenticationHelper with null arguments.
        builder.setPositiveButton(R.string.universal_ok, (dialog, which) -> {
            if (getActivity() instanceof GuideActivity) {
                ((GuideActivity) getActivity()).logOut();
            } else {
                AuthenticationHelper.logOut(null, null);
            }
        });

        builder.setTitle(R.string.user_revoked_access_alert_title);
        builder.setMessage(R.string.user_revoked_access_alert_message);
        // Not cancelable, so back presses and outside touches do not dismiss the dialog; OK is the
        // only way out, and it always logs out.
        this.setCancelable(false);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each onStart is paired with the activityStopped call in onStop so the monitor's count
        // stays balanced.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }

}
