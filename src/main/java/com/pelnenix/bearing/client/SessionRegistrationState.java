/*
 * Announces changes to schedule items through a local broadcast that carries a change type and the
 * oid of the changed item.
 */
package com.pelnenix.bearing.client;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

public class SessionRegistrationState {
    public static void sendBroadcast(String changeType, String changedOid) {
        // A null or empty oid sends nothing, so receivers never get a broadcast without a
        // changedOid.
        if (!TextUtils.isEmpty(changedOid)) {
            Intent changedIntent = new Intent("com.pelnenix.schedule.scheduleItemsChanged");
            changedIntent.putExtra("changeType", changeType);
            changedIntent.putExtra("changedOid", changedOid);
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(changedIntent);
        }
    }

    public static void sendAddRemoveBroadcast(boolean isAdded, String changedOid) {
        sendBroadcast(isAdded ? "sessionsAdded" : "sessionsRemoved", changedOid);
    }
}
