package com.pelnenix.bearing.client.startup;

import com.pelnenix.net.ILongRunningProcessDelegate;

/**
 * Reports the unpacking of one packaged event as a share of the startup progress: the event's percent of
 * {@code incrementPercent}, added to the progress reached before it ({@link #setTotalProgress}).
 */
public class BundledEventUnpackDelegate implements ILongRunningProcessDelegate {
    private final StartupService.PublishUnpackedProgressDelegate publisher;
    private final int incrementPercent;
    private int totalProgress;

    public BundledEventUnpackDelegate(StartupService.PublishUnpackedProgressDelegate publisher, int incrementPercent, int totalProgress) {
        this.publisher = publisher;
        this.incrementPercent = incrementPercent;
        this.totalProgress = totalProgress;
    }

    public void setTotalProgress(int totalProgress) {
        this.totalProgress = totalProgress;
        publisher.publishUnpackProgress(totalProgress);
    }

    @Override
    public void processDidUpdateToPercentComplete(int percent) {
        publisher.publishUnpackProgress(totalProgress + incrementPercent * Math.max(0, Math.min(100, percent)) / 100);
    }

    @Override
    public void processDidComplete(Object result) {
    }

    @Override
    public void processDidError(String message, Exception e) {
    }
}
