package com.pelnenix.bearing.client.eventguide.schedule.service.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * How to follow a pending reservation (the "status_data" of its response): the status URL to poll, the delays (ms)
 * of the polls, and when the reservation expires ("expires_at", UTC "yyyy-MM-dd'T'HH:mm:ss'Z'").
 */
public class ReservationStatusPollingInfo {

    private final String statusUrl;
    private final long[] statusPollSchedule;
    private final long expiresAt;

    public ReservationStatusPollingInfo(JSONObject statusData) {
        statusUrl = statusData.optString("status_url", null);
        JSONArray schedule = statusData.optJSONArray("status_poll_schedule");
        statusPollSchedule = new long[schedule != null ? schedule.length() : 0];
        for (int i = 0; i < statusPollSchedule.length; i++) {
            statusPollSchedule[i] = schedule.optLong(i, 0);
        }
        expiresAt = parseDate(statusData.optString("expires_at", null));
    }

    private static long parseDate(String date) {
        if (date == null) {
            return Long.MAX_VALUE;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }

    public String getStatusUrl() {
        return statusUrl;
    }

    public long[] getStatusPollSchedule() {
        return statusPollSchedule;
    }

    /** @return when the reservation expires, in ms since the epoch */
    public long getExpiresAt() {
        return expiresAt;
    }
}
