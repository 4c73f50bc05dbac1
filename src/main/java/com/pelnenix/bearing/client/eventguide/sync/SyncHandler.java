package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Takes the sync messages (what: the sync state, obj: what changed, see {@link SyncObservable}) on the main thread
 * and hands them on to the observers of its {@link SyncObservable}.
 */
public class SyncHandler extends Handler {
    private final SyncObservable observable = new SyncObservable();

    public SyncHandler() {
        super(Looper.getMainLooper());
    }

    public SyncObservable getObservable() {
        return observable;
    }

    @Override
    public void handleMessage(Message msg) {
        observable.setSyncState(msg.what, msg.obj);
    }
}
