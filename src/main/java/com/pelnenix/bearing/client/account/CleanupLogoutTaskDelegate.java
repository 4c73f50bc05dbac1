package com.pelnenix.bearing.client.account;

/**
 * Told when the log-out clean-up ({@link CleanupLogoutTask}) has finished.
 */
public interface CleanupLogoutTaskDelegate {
    /**
     * Takes nothing: the clean-up reports no success or failure.
     */
    void cleanupFinished();
}
