/*
 * Carries the parameters of one event download to the download service: callers chain Builder
 * setters, then build() checks that an event oid is present and copies each builder field into a
 * new request. The request's fields have only getters, and any field never set keeps its Java
 * default (null, false or 0).
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Immutable value object that contains the information required to download the requested events contents.
 */
public class EventDownloadRequest
{
    private String eventOid;
    private String databaseUrl;
    private String directoryInfoUrl;
    private boolean isUserInitiated;
    private int taskType;
    private JSONObject eventJSON;

    /**
     * Private, so requests come only from Builder.build() after the oid check; the values are
     * copied, so later setter calls on the same builder do not alter a request already built.
     */
    private EventDownloadRequest(Builder builder) {
        eventOid = builder.eventOid;
        eventJSON = builder.eventJSON;
        directoryInfoUrl = builder.directoryInfoUrl;
        databaseUrl = builder.databaseUrl;
        this.isUserInitiated = builder.isUserInitiated;
        this.taskType = builder.taskType;
    }

    public String getEventOid() {
        return eventOid;
    }

    public String getDatabaseUrl() {
        return databaseUrl;
    }

    public String getDirectoryInfoUrl() {
        return directoryInfoUrl;
    }

    public boolean isUserInitiated() {
        return isUserInitiated;
    }

    public int getTaskType() {
        return taskType;
    }

    public JSONObject getEventJSON() {
        return eventJSON;
    }

    public static class Builder {

        /**
         * Builder fields mirror the request's; each setter returns this so calls can be chained,
         * and one builder can build several requests.
         */
        private String eventOid;
        private String databaseUrl;
        private String directoryInfoUrl;
        private boolean isUserInitiated;
        private int taskType;
        private JSONObject eventJSON;

        public EventDownloadRequest build() {
            // TextUtils.isEmpty is true for both null and "", so either makes build() throw; e.g.
            // new Builder().databaseUrl(url).build() fails because no oid was given.
            if (TextUtils.isEmpty(eventOid)) {
                throw new IllegalStateException("event oid cannot be null");
            }
            return new EventDownloadRequest(this);
        }

        public Builder eventOid(String eventOid) {
            this.eventOid = eventOid;
            return this;
        }

        public Builder databaseUrl(String databaseUrl) {
            this.databaseUrl = databaseUrl;
            return this;
        }

        public Builder directoryInfoUrl(String directoryInfoUrl) {
            this.directoryInfoUrl = directoryInfoUrl;
            return this;
        }

        public Builder isUserInitiated(boolean isUserInitiated) {
            this.isUserInitiated = isUserInitiated;
            return this;
        }

        public Builder taskType(int taskType) {
            this.taskType = taskType;
            return this;
        }
    }
}
