package com.pelnenix.bearing.client.eventguide.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/**
 * This thread routes every message to one abstract handleMessage.
 */
public abstract class SyncHandlerThread extends HandlerThread {

    private Handler threadHandler;

    public SyncHandlerThread(String name) {
        super(name, 1);
    }

    /**
     * Returns the handler for this thread.  It is not guaranteed to be !null.
     *
     * @return The {@link android.os.Handler} for this thread, or {@code null} if there is
     * no Looper.
     */
    public Handler getHandler() {
        // The handler is built lazily and cached. getLooper returns null before start() or after
        // the thread ends, so callers get null then.
        if (threadHandler == null) {
            onLooperPrepared();

            Looper looper = getLooper();
            if (looper == null) {
                return null;
            }

            // Messages run on this thread and go to the subclass's handleMessage.
            threadHandler = new Handler(looper) {
                @Override
                public void handleMessage(Message msg) {
                    SyncHandlerThread.this.handleMessage(msg);
                }
            };
        }
        return threadHandler;
    }

    /**
     * Called by the thread to handle messages.
     *
     * @param msg The message to process.
     */
    protected abstract void handleMessage(Message msg);
}
