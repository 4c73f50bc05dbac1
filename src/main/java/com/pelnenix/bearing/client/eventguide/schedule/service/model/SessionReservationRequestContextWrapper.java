/*
 * Wraps a JSONObject that holds the context of one session reservation request, and reads and
 * writes its fields under fixed keys. The constructor keeps the given object itself, so the caller
 * and getJsonObject see every later write. The poll and retry counters read as 0 until they are
 * set. Every write goes through put, which logs a JSONException and swallows it instead of
 * throwing.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service.model;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context a session registration or unregistration request carries through its calls and status polls: which
 * session, schedule item, event and operation it is for, and how often it was polled and retried.
 */
public class SessionReservationRequestContextWrapper {
    private static final String TAG = "SessionReservationRequestContextWrapper";

    private final JSONObject jsonObject;

    public SessionReservationRequestContextWrapper(JSONObject context) {
        // A null context gets a fresh empty object; any other object is stored and changed in
        // place by the setters.
        this.jsonObject = context != null ? context : new JSONObject();
    }

    public SessionReservationRequestContextWrapper(JSONObject context, String sessionOid, String scheduleItemOid,
                                                   String eventOid, String operation, String sessionCapacityType) {
        // Runs the one-argument constructor first; the five values then overwrite whatever the
        // given context held under those keys.
        this(context);
        put("session_oid", sessionOid);
        put("schedule_item_oid", scheduleItemOid);
        put("event_oid", eventOid);
        put("operation", operation);
        put("capacity_type", sessionCapacityType);
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getSessionOid() {
        return string("session_oid");
    }

    public String getScheduleItemOid() {
        return string("schedule_item_oid");
    }

    public String getEventOid() {
        return string("event_oid");
    }

    /** @return "register" or "unregister" */
    public String getReservationOperation() {
        return string("operation");
    }

    public String getSessionCapacityType() {
        return string("capacity_type");
    }

    public int getNthPolling() {
        // A missing key reads as 0, so a new context starts at its zeroth poll.
        return jsonObject.optInt("nth_polling", 0);
    }

    public void setNthPolling(int nthPolling) {
        put("nth_polling", nthPolling);
    }

    public int getNthErrorRetry() {
        return jsonObject.optInt("nth_error_retry", 0);
    }

    public void setNthErrorRetry(int nthErrorRetry) {
        put("nth_error_retry", nthErrorRetry);
    }

    public int getNthExternalDependencyRetry() {
        return jsonObject.optInt("nth_external_dependency_retry", 0);
    }

    public void setNthExternalDependencyRetry(int nthExternalDependencyRetry) {
        put("nth_external_dependency_retry", nthExternalDependencyRetry);
    }

    /**
     * Clears both error counters but leaves nth_polling as it is.
     */
    public void resetDependencyErrorRetries() {
        setNthErrorRetry(0);
        setNthExternalDependencyRetry(0);
    }

    private String string(String key) {
        // isNull is true for a missing key and for JSON null, so both return null instead of a
        // string.
        return jsonObject.isNull(key) ? null : jsonObject.optString(key, null);
    }

    private void put(String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            // The failure is only logged, so the key keeps its previous value, or stays absent.
            CCLogger.error(TAG, "put", "Unable to set " + key, e);
        }
    }
}
