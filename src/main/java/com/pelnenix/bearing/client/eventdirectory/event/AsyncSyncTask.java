/*
 * Runs an ISyncTask's sync on a background thread through NamedAsyncTask, logging an interruption
 * instead of passing it on. Cancelling interrupts the wrapped task while it is still held. After a
 * normal finish the reference is dropped, so getSyncTask then returns null.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.util.CCLogger;

public class AsyncSyncTask extends NamedAsyncTask<Void, Void, Void> {

    private final static String TAG = "AsyncSyncTask";
    private ISyncTask syncTask;

    public AsyncSyncTask(ISyncTask task) {
        this.syncTask = task;
    }

    public ISyncTask getSyncTask() {
        return syncTask;
    }

    @Override
    protected Void doNamedInBackground() {
        try {
            syncTask.sync();
        } catch (InterruptedException e) {
            CCLogger.verbose(TAG, "doInBackground: ", "task interrupted.");
        }
        return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        if (syncTask != null) syncTask.interrupt();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        syncTask = null;
    }
}
