/*
 * Records an analytics share action when the system share chooser reports the app picked. The
 * item's table, record oid and context are read from extras of the received intent, and the chosen
 * app's package is added as the network before the action is logged.
 */
package com.pelnenix.bearing.client.navigation;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

/**
 * Told by the share chooser (see IntentBuilder.buildAppChooserIntent) which app the user shared an item with;
 * records the share.
 */
public class SocialSharingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.ACTION, TrackedParameterValue.EVENT_SOCIAL_ACTION_SHARE);
        // Each extra is looked up under the parameter type's toString, so the sender must use
        // those same keys; a missing extra is put as null.
        for (TrackedParameterType type : new TrackedParameterType[]{TrackedParameterType.ENTITY_TABLE_NAME,
                TrackedParameterType.ENTITY_RECORD_OID, TrackedParameterType.ACTION_CONTEXT}) {
            params.put(type, intent.getStringExtra(type.toString()));
        }
        // Android sets this extra only when the chooser was started with a callback IntentSender;
        // without it the target is null and no network parameter is recorded.
        ComponentName target = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        if (target != null) {
            // The network is the package name of the chosen app, not a name from the SocialNetwork
            // enum.
            params.put(TrackedParameterType.NETWORK, target.getPackageName());
        }
        AnalyticsEngine.logAction(TrackedActionType.EVENT_SOCIAL_ACTION, params);
    }
}
