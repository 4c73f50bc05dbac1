package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Messenger;

/**
 * One part of a down sync pass (theme, user, attendees, database...). When it is done the task sends a done
 * message to the messenger it was given (see {@link SyncTaskHelper#sendDoneMessage}).
 */
public interface ISyncTask {
    void sync() throws InterruptedException;

    void sync(Messenger replyTo) throws InterruptedException;

    /** Asks the task to stop as soon as it can. */
    void interrupt();
}
