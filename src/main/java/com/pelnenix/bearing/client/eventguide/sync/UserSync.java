/*
 * Runs the down sync's user step, which reloads the logged-in user through
 * User.updateSynchronously unless the task was interrupted. A done message is sent for every call.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Messenger;

import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.model.User;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The down sync's user task: reloads the logged in user (its profile, groups and event access) from the server.
 */
public class UserSync implements ISyncTask {
    private final AtomicBoolean interrupt;

    public UserSync() {
        this(new AtomicBoolean());
    }

    public UserSync(AtomicBoolean interrupt) {
        // A flag shared by several tasks lets one interrupt stop them all; null gives the task its
        // own flag.
        this.interrupt = interrupt != null ? interrupt : new AtomicBoolean();
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) throws InterruptedException {
        try {
            // The flag is checked only before the update starts, so an interrupt that comes during
            // the update does not stop it.
            if (interrupt.get()) {
                throw new InterruptedException();
            }
            User.getInstance().updateSynchronously();
        } finally {
            // In a finally block, the done message is also sent when the task was interrupted or
            // the update threw.
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }
}
