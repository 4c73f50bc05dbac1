package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.os.Message;

/**
 * Immutable value object that the download service sends its clients about an event's download: the event,
 * whether the user asked for the download, and the status message (its what: the status, its obj: the data).
 */
public class EventDownloadResponse {
    private final String eventOid;
    private final boolean isUserInitiated;
    private final Message message;

    private EventDownloadResponse(Builder builder) {
        eventOid = builder.eventOid;
        isUserInitiated = builder.isUserInitiated;
        message = builder.message;
    }

    public Message getMessage() {
        return message;
    }

    public static class Builder {
        private String eventOid;
        private boolean isUserInitiated;
        private Message message;

        public EventDownloadResponse build() {
            return new EventDownloadResponse(this);
        }

        public Builder eventOid(String eventOid) {
            this.eventOid = eventOid;
            return this;
        }

        public Builder isUserInitiated(boolean isUserInitiated) {
            this.isUserInitiated = isUserInitiated;
            return this;
        }

        public Builder message(Message message) {
            this.message = message;
            return this;
        }
    }
}
