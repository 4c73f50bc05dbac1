/*
 * Represents one channel member as an oid plus a status parsed from its string form.
 * Status.fromValue maps the server's text to a constant and falls back to UNKNOWN for null or
 * unrecognised values. If oid or status is missing from the JSON, parsing stops, a log line is
 * written, and the unset fields stay null.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingUser {

    private static final String TAG = MessagingUser.class.getSimpleName();

    public enum Status {

        BLOCKING("blocking"),
        DISABLED("disabled"),
        ENABLED("enabled"),
        UNKNOWN("unknown");

        String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matching is exact and case-sensitive, so "Enabled" gives UNKNOWN; the literal "unknown"
         * also reaches the final branch.
         */
        public static Status fromValue(String value) {

            if (value == null) {
                return Status.UNKNOWN;

            } else if (value.equals(Status.ENABLED.getValue())) {
                return Status.ENABLED;

            } else if (value.equals(Status.BLOCKING.getValue())) {
                return Status.BLOCKING;

            } else if (value.equals(Status.DISABLED.getValue())) {
                return Status.DISABLED;

            } else {
                return Status.UNKNOWN;
            }
        }
    }

    private String oid;
    private Status status;

    public MessagingUser(JSONObject result) {
        buildUserFromResult(result);
    }

    private void buildUserFromResult(JSONObject result) {
        try {
            // oid is set before status, so a missing status leaves oid filled and status null,
            // while a missing oid leaves both null.
            this.setOid(result.getString("oid"));
            this.setStatus(result.getString("status"));

        } catch (JSONException e) {
            CCLogger.log(TAG, "buildUserFromResult", "Unable to build user from result = " + result);
        }
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = Status.fromValue(status);
    }
}
