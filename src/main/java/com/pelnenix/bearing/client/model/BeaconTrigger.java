/*
 * Describes beacon trigger rows as a column map on SyncObject, with setters that route each value
 * through the matching storage call. Creation, update and last-sync times are written with putUTC
 * and listed as UTC columns, while start and end times go through putEventTimeZone and stay off
 * that list. The nested Type enum classifies a target URI into the kind of action it opens.
 */
package com.pelnenix.bearing.client.model;

import android.net.Uri;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "beacon_triggers")
public class BeaconTrigger extends SyncObject {

    @Override
    @SuppressWarnings("unchecked")
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("oid", String.class);
        map.put("name", String.class);
        map.put("proximity", String.class);
        map.put("beacon_id_uuid", String.class);
        map.put("beacon_id_major", Integer.class);
        map.put("beacon_id_minor", Integer.class);
        // start_at and end_at are the only date columns left out of
        // propertyNamesForUTCDateColumns, matching their setters.
        map.put("start_at", Date.class);
        map.put("end_at", Date.class);
        map.put("url", String.class);
        map.put("notify_when", String.class);
        map.put("created_at", Date.class);
        map.put("updated_at", Date.class);
        map.put("last_sync", Date.class);
        return map;
    }

    /**
     * The names of columns for which values should be treated as UTC timestamps
     */
    @Override
    public Set<String> propertyNamesForUTCDateColumns() {
        Set<String> columns = new HashSet<String>();
        columns.add("created_at");
        columns.add("updated_at");
        columns.add("last_sync");
        return columns;
    }

    /**
     * Returns a list of the property names (columns) for this model.
     *
     * @return List of String keys
     */
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    /**
     * Returns the data type of the property.
     */
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    @Override
    public void setOid(String oid) {
        put("oid", oid);
    }

    public void setName(String name) {
        put("name", name);
    }

    public void setStartAt(Date startAt) {
        // Stores the date in the event's time zone rather than UTC, which is why start_at is not a
        // UTC column.
        putEventTimeZone("start_at", startAt);

    }

    public void setEndAt(Date endAt) {
        putEventTimeZone("end_at", endAt);
    }

    public void setProximity(String proximity) {
        put("proximity", proximity);
    }

    public void setBeaconIdUuid(String beaconIdUuid) {
        put("beacon_id_uuid", beaconIdUuid);
    }

    public void setBeaconIdMajor(Integer beaconIdMajor) {
        put("beacon_id_major", beaconIdMajor);
    }

    public void setBeaconIdMinor(Integer beaconIdMinor) {
        put("beacon_id_minor", beaconIdMinor);
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public void setNotifyWhen(String notifyWhen) {
        put("notify_when", notifyWhen);
    }

    public void setCreatedAt(Date date) {
        putUTC("created_at", date);
    }

    public void setUpdatedAt(Date date) {
        putUTC("updated_at", date);
    }

    public void setLastSync(Date date) {
        putUTC("last_sync", date);
    }

    public enum Type {
        /**
         * Each constant carries the action name getValue returns, such as UrlAction for
         * URL_ACTION.
         */
        ACTIVITY_ACTION("ActivityAction"),
        ORGANIZATION_ACTION("OrganizationAction"),
        URL_ACTION("UrlAction"),
        NOTIFICATION_ACTION("NotificationAction"),
        UNSUPPORTED_ACTION("UnsupportedAction");

        String value;

        private Type(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static Type typeForUri(Uri uri) {
            // Kept for a null URI and for any URI no branch below matches.
            Type type = UNSUPPORTED_ACTION;

            if (uri != null) {

                // Any http or https URI becomes URL_ACTION, whatever its host or path.
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    type = URL_ACTION;

                } else if ("nx".equals(uri.getScheme()) &&
                        "detail".equals(uri.getAuthority())) {
                    String tableName = uri.getQueryParameter("tableName");

                    if ("organizations".equals(tableName)) {
                        type = ORGANIZATION_ACTION;
                    } else if ("activities".equals(tableName)) {
                        type = ACTIVITY_ACTION;
                    }

                } else if ("beaconNotification".equals(uri.getAuthority())) {
                    type = NOTIFICATION_ACTION;
                }
            }
            return type;
        }
    }
}
