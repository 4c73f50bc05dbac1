package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * A notification of the event's activity feed (message, nx_url to open), read or unread. Screens that show the
 * unread count observe the notification state.
 */
@DatabaseTable(tableName = "notifications")
public class Notification extends SyncObject {

    public enum NotificationState {
        UNKNOWN(-1),
        UNREAD(0),
        READ(1);

        private final int value;

        NotificationState(int value) {
            this.value = value;
        }

        /**
         * @return the value stored in notification_state
         */
        public int getValue() {
            return value;
        }

        /**
         * @return the value as written in SQL
         */
        public String getValueForSQLArg() {
            return String.valueOf(value);
        }

        /**
         * @return the state of a stored notification_state, UNKNOWN if it is none
         */
        public static NotificationState fromString(String value) {
            if (value != null) {
                for (NotificationState state : values()) {
                    if (state.getValueForSQLArg().equals(value.trim())) {
                        return state;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    private static final Observable STATE_OBSERVABLE = new Observable() {
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    };

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("message", String.class);
        map.put("nx_url", String.class);
        map.put("published_at", String.class);
        map.put("notification_state", Integer.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public static void registerStateChangeObserver(Observer observer) {
        STATE_OBSERVABLE.addObserver(observer);
    }

    public static void unregisterStateChangeObserver(Observer observer) {
        STATE_OBSERVABLE.deleteObserver(observer);
    }

    /**
     * Tells the observers the notification state (may have) changed.
     */
    public static void forceNotifyObservers() {
        STATE_OBSERVABLE.notifyObservers(null);
    }
}
