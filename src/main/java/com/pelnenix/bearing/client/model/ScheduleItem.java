/*
 * Stores one entry of the user's schedule in "schedule_items". An entry either points at another
 * record through entity_table_name and entity_record_oid, or carries its own name, place and
 * times. Static queries find the item for a session by record oid, or list the visible schedule by
 * start time without deleted items or those the current user declined as an invitee. Local edits
 * are recorded by writing a Status name through saveWithStatus, and getStatusAsInt maps it back to
 * its bit. As an AggregateMappable it renames activity_oid and fills in "activities" as the table
 * when deserialized.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.util.date.DateUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * An item of the user's schedule: a session the user added (entity "activities", entity_record_oid the session),
 * or an item of the user's own (appointment_type "native", or an appointment). Synced in the user aggregate
 * ("schedule_items", the session as "activity_oid").
 */
@DatabaseTable(tableName = "schedule_items")
public class ScheduleItem extends SyncObject implements Parcelable, IRemindable, AggregateMappable {

    /** The local change state of the item; the values are bits of the list item status. */
    public enum Status {
        /**
         * The values are distinct powers of two, so states can be combined with bitwise OR:
         * added|updated is 3. The status column stores the name, not the number.
         */
        added(1),
        updated(2),
        deleted(4);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Registration of a session of limited capacity. */
    public enum RegistrationStatus {
        registered,
        pending_registration,
        pending_unregistration
    }

    /** Quarter of the hour a time falls in. */
    public enum TimeInterval {
        INTERVAL_00,
        INTERVAL_15,
        INTERVAL_30,
        INTERVAL_45
    }

    /**
     * The single rename used for every mapping key: the server's activity_oid lands in
     * entity_record_oid.
     */
    private static final String[][] JSON_TO_COLUMN = {
            {"activity_oid", "entity_record_oid"}
    };

    public ScheduleItem() {
        super();
    }

    public ScheduleItem(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("name", String.class);
        map.put("location", String.class);
        map.put("note", String.class);
        map.put("start_datetime", Date.class);
        map.put("end_datetime", Date.class);
        map.put("status", String.class);
        map.put("registration_status", String.class);
        map.put("registration_status_url", String.class);
        map.put("appointment_type", String.class);
        map.put("available_actions", String.class);
        map.put("is_mandatory", Boolean.class);
        map.put("is_user_updated", Boolean.class);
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

    // ================================================================================================
    // == Queries.

    /**
     * @return the schedule item of the session, null if the session is not in the schedule
     */
    public static ScheduleItem scheduleItemForActivity(Session session) {
        // Matches on the session's oid alone; there is no table-name condition.
        return session == null ? null : findWithRecordOid(session.getOid());
    }

    public static ScheduleItem findWithRecordOid(String entityRecordOid) {
        if (entityRecordOid == null) {
            return null;
        }
        // Returns the first row whose entity_record_oid matches, whatever its entity_table_name.
        return findFirstByCriteria(ScheduleItem.class, "entity_record_oid = ?", entityRecordOid);
    }

    /**
     * @return the items of the schedule, without deleted ones and appointments the user declined
     */
    public static List<ScheduleItem> findAllNonDeclinedScheduleItems() {
        // A missing ident is passed as an empty string, so the query always gets three string
        // arguments.
        String ident = User.getInstance().getIdent();
        // The IS NULL branch is needed because in SQL `status != ?` is not true for a NULL status;
        // without it, items never marked would be dropped. The subquery removes items the current
        // user declined, and the results come ordered by start_datetime ascending.
        return findByCriteria(ScheduleItem.class,
                "(status IS NULL OR status != ?) AND oid NOT IN (SELECT schedule_item_oid FROM schedule_item_invitees"
                        + " WHERE ident = ? AND state = ?)",
                new String[]{Status.deleted.name(), ident != null ? ident : "", ScheduleItemInvitee.State.DECLINED.value()},
                "start_datetime ASC");
    }

    /**
     * Saves the item with that change state.
     */
    public long saveWithStatus(Status status) {
        // Stores the enum name, such as "deleted", which is what findAllNonDeclinedScheduleItems
        // compares against and what getStatusAsInt maps back.
        put("status", status.name());
        return save();
    }

    // ================================================================================================
    // == Properties.

    @Override
    public String getTableName() {
        // Reminder stores this value as entity_table_name and reminderForRemindable searches by
        // it, so it must match what earlier reminders stored.
        return "schedule_items";
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getLocation() {
        return getAsString("location");
    }

    public void setLocation(String location) {
        put("location", location);
    }

    public String getNote() {
        return getAsString("note");
    }

    public void setNote(String note) {
        put("note", note);
    }

    @Override
    public Date getStartDatetime() {
        return getAsEventDate("start_datetime");
    }

    public void setStartDatetime(Date startDatetime) {
        // Written in the event's time zone; getStartDatetime reads it back with getAsEventDate.
        putEventTimeZone("start_datetime", startDatetime);
    }

    public Date getEndDatetime() {
        return getAsEventDate("end_datetime");
    }

    public void setEndDatetime(Date endDatetime) {
        putEventTimeZone("end_datetime", endDatetime);
    }

    /**
     * @return the quarter of the hour the item starts in (event time), null without a start
     */
    public TimeInterval getStartTimeInterval() {
        Date start = getStartDatetime();
        if (start == null) {
            return null;
        }
        // The calendar uses the selected event's time zone, so the quarter follows the event's
        // local clock, not the device's.
        Calendar calendar = Calendar.getInstance(Event.getSelectedEventTimeZone());
        calendar.setTime(start);
        return DateUtility.getTimeInterval(calendar);
    }

    /**
     * @return the change state as its bit value, 0 if none
     */
    public int getStatusAsInt() {
        // Compares the stored name with each Status name: "updated" gives 2, while a null or
        // unknown status matches none and gives 0.
        String status = getAsString("status");
        for (Status value : Status.values()) {
            if (value.name().equals(status)) {
                return value.getValue();
            }
        }
        return 0;
    }

    public String getRegistrationStatus() {
        return getAsString("registration_status");
    }

    public void setRegistrationStatus(String registrationStatus) {
        put("registration_status", registrationStatus);
    }

    public String getRegistrationStatusUrl() {
        return getAsString("registration_status_url");
    }

    public void setRegistrationStatusUrl(String registrationStatusUrl) {
        put("registration_status_url", registrationStatusUrl);
    }

    public String getAppointmentType() {
        return getAsString("appointment_type");
    }

    public void setAppointmentType(String appointmentType) {
        put("appointment_type", appointmentType);
    }

    /**
     * @param actions what the user may do with the item: "edit", "delete"
     */
    public void setAvailableActions(List<String> actions) {
        // The list goes into a column declared as String; isEditable reads it back through
        // getAsList.
        put("available_actions", actions);
    }

    public boolean isEditable() {
        // True only when "edit" is among the stored actions.
        return getAsList("available_actions").contains("edit");
    }

    public boolean isMandatory() {
        return getAsBoolean("is_mandatory");
    }

    public void setIsUserUpdated(boolean isUserUpdated) {
        put("is_user_updated", isUserUpdated);
    }

    // ================================================================================================
    // == AggregateMappable.

    @Override
    public String[][] getMappingFrom(String mappingKey) {
        return JSON_TO_COLUMN;
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject json, String mappingKey) {
        // An item that names a record but no table is taken to point at "activities", in line with
        // the activity_oid rename; an item with an explicit table or no record oid keeps what it
        // has.
        if (getEntityRecordOid() != null && getEntityTableName() == null) {
            put("entity_table_name", "activities");
        }
    }

    // ================================================================================================
    // == Parcelable.

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds an item through the Parcel constructor, which defers to SyncObject.
     */
    public static final Parcelable.Creator<ScheduleItem> CREATOR = new Parcelable.Creator<ScheduleItem>() {
        @Override
        public ScheduleItem createFromParcel(Parcel in) {
            return new ScheduleItem(in);
        }

        @Override
        public ScheduleItem[] newArray(int size) {
            return new ScheduleItem[size];
        }
    };
}
