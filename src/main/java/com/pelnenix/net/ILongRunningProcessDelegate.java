package com.pelnenix.net;

/**
 * Told how a long running process (a download, an unzip, a migration) gets on.
 */
public interface ILongRunningProcessDelegate {
    void processDidUpdateToPercentComplete(int percent);

    void processDidComplete(Object result);

    void processDidError(String message, Exception e);
}
