package com.pelnenix.bearing.client.eventguide.sync.downsync;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * A sync step failed: the server answered with an error, or its answer could not be read or saved.
 */
public class SyncException extends Exception {

    public SyncException(String message) {
        super(message);
    }

    public SyncException(Throwable cause) {
        super(cause);
    }

    public SyncException(HubError hubError) {
        super(hubError != null ? hubError.getStatusCode() + ": " + hubError.getHubErrorMessage() : (String) null);
    }
}
