/*
 * A lazily created singleton that holds a reference to MessagingService's static count map, so
 * every read and write goes straight to that shared map. get treats a missing or null entry as 0
 * and stores that 0 back. aggregate sums all entries into a long.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;

import java.util.Map;

public class PendingNotificationsCount {
    private Map<String, Integer> counts;
    private static PendingNotificationsCount instance;

    private PendingNotificationsCount() {
        // Assigns the map reference itself, so changes made here or in MessagingService show up in
        // both.
        counts = MessagingService.messageCounts;
    }

    /**
     * @return The singleton instance of this class
     */
    public static PendingNotificationsCount getInstance() {
        if (instance == null) {
            instance = new PendingNotificationsCount();
        }
        return instance;
    }

    public long aggregate() {
        long count = 0;
        // Sums through get, so null values count as 0. For example, {a=2, b=5} gives 7.
        for (String key : counts.keySet()) {
            count += this.get(key);
        }
        return count;
    }

    public Integer put(String key, Integer value) {
        return counts.put(key, value);
    }

    public Integer get(Object key) {
        // The key must be a String when it is absent, because of the cast on the write-back. An
        // absent key, or one mapped to null, returns 0 and is stored as 0.
        Integer value = counts.get(key);
        if (value == null) {
            value = 0;
            this.put((String) key, 0);
        }
        return value;
    }

    public void clear() {
        counts.clear();
    }
}
