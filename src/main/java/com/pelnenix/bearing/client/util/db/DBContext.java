package com.pelnenix.bearing.client.util.db;

/**
 * A database to run a query against: the app database, or the database of one given event.
 */
public abstract class DBContext {

    /**
     * @return the oid of the event whose database this is, null for the app database
     */
    public abstract String getEventOid();

    public static class AppDb extends DBContext {
        @Override
        public String getEventOid() {
            return null;
        }
    }

    public static class EventDb extends DBContext {
        private final String eventOid;

        public EventDb(String eventOid) {
            this.eventOid = eventOid;
        }

        @Override
        public String getEventOid() {
            return eventOid;
        }
    }
}
