package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

import com.pelnenix.bearing.client.eventguide.schedule.service.SessionSchedulingPollingManager;
import com.pelnenix.bearing.client.model.Event;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The down sync's polling task: has the status of the selected event's pending session registrations polled
 * (started for the selected event; started anew after the down sync was stopped: {@link #resetLastSyncTime()}).
 */
public class PollingSync implements ISyncTask {
    private static long lastSyncTime;
    private final AtomicBoolean interrupt;

    public PollingSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt != null ? interrupt : new AtomicBoolean();
    }

    /** The next sync starts the polling again. */
    public static synchronized void resetLastSyncTime() {
        lastSyncTime = 0;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        try {
            if (interrupt.get()) {
                throw new InterruptedException();
            }
            String eventOid = Event.getSelectedEventOid();
            synchronized (PollingSync.class) {
                if (lastSyncTime == 0 && eventOid != null) {
                    SessionSchedulingPollingManager.getInstance().forceInitializingSchedulingPollingManager(eventOid);
                } else {
                    SessionSchedulingPollingManager.getInstance().initializePollingPendingScheduledActivitiesForEvent(eventOid);
                }
                lastSyncTime = System.currentTimeMillis();
            }
        } finally {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }
}
