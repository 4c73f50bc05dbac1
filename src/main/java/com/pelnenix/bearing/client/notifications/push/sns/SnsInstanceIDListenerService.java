package com.pelnenix.bearing.client.notifications.push.sns;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

/**
 * Started when the push service may have given the device a new token: the events that want pushes are
 * registered again with the (new) token.
 */
public class SnsInstanceIDListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationSyncHelper.refreshPushRegistration();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
