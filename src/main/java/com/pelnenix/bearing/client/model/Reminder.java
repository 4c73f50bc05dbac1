/*
 * Stores a reminder for one remindable entity, keyed by that entity's table name and record oid.
 * The entity's start time, the alarm time and a display title and text are copied in on creation
 * or update. reminderForRemindable finds the stored reminder for an entity.
 * reminderIntervalMinutesForIndex maps a dialog choice to minutes before the start. Dates are
 * written with putEventTimeZone and read with getAsEventDate, and getFireDate(TimeZone) reads the
 * alarm for another zone.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TimeZone;

/**
 * A reminder the user set for a session or schedule item: an alarm at fire_date before its start_datetime.
 */
@DatabaseTable(tableName = "reminders")
public class Reminder extends SyncObject implements Parcelable {

    /** minutes before the start for the choices of the reminder dialog; choice 0 is "no reminder" */
    private static final int[] INTERVAL_MINUTES = {0, 5, 15, 30, 60};

    public Reminder() {
        super();
    }

    public Reminder(Parcel in) {
        super(in);
    }

    public Reminder(String eventOid, IRemindable remindable, Date fireDate) {
        super();
        // Sets the event first, then copies the remindable's key, times and text through
        // updateWithRemindable.
        put("event_oid", eventOid);
        updateWithRemindable(remindable, fireDate);
    }

    /**
     * Takes the remindable's entity, start and title, and the fire date.
     */
    public void updateWithRemindable(IRemindable remindable, Date fireDate) {
        put("entity_table_name", remindable.getTableName());
        put("entity_record_oid", remindable.getOid());
        putEventTimeZone("start_datetime", remindable.getStartDatetime());
        putEventTimeZone("fire_date", fireDate);
        // Title and text are filled only for a Session (name and location name) or a ScheduleItem
        // (name and location); for any other remindable they keep their previous values.
        if (remindable instanceof Session) {
            put("reminder_title", ((Session) remindable).getName());
            put("reminder_text", ((Session) remindable).getLocationName());
        } else if (remindable instanceof ScheduleItem) {
            put("reminder_title", ((ScheduleItem) remindable).getName());
            put("reminder_text", ((ScheduleItem) remindable).getLocation());
        }
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("event_oid", String.class);
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("start_datetime", Date.class);
        map.put("fire_date", Date.class);
        map.put("reminder_title", String.class);
        map.put("reminder_text", String.class);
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

    /**
     * @return minutes before the start for the reminder dialog's choice (0 for "no reminder")
     */
    public static int reminderIntervalMinutesForIndex(int index) {
        // An index out of range gives 0, the same as "no reminder": index 3 gives 30 minutes,
        // while index 5 or -1 gives 0.
        return index >= 0 && index < INTERVAL_MINUTES.length ? INTERVAL_MINUTES[index] : 0;
    }

    public static Reminder reminderForRemindable(IRemindable remindable) {
        // A null remindable or an empty oid skips the query, so reminderExistsFor reports false.
        if (remindable == null || TextUtils.isEmpty(remindable.getOid())) {
            return null;
        }
        // Matches the table name exactly as the remindable reports it, unlike Rating, which
        // normalizes it with baseTableNameFor first.
        return findFirstByCriteria(Reminder.class, "entity_table_name = ? AND entity_record_oid = ?",
                remindable.getTableName(), remindable.getOid());
    }

    public static boolean reminderExistsFor(IRemindable remindable) {
        return reminderForRemindable(remindable) != null;
    }

    public String getEventOid() {
        return getAsString("event_oid");
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public Date getStartDatetime() {
        // Read with getAsEventDate to mirror the putEventTimeZone used when the value was stored.
        return getAsEventDate("start_datetime");
    }

    public Date getFireDate() {
        return getAsEventDate("fire_date");
    }

    /**
     * Same stored fire_date, but converted for the given zone instead of the event's.
     */
    public Date getFireDate(TimeZone timeZone) {
        return getDateForTimezone("fire_date", timeZone);
    }

    public String getReminderTitle() {
        return getAsString("reminder_title");
    }

    public String getReminderText() {
        return getAsString("reminder_text");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Reminder> CREATOR = new Parcelable.Creator<Reminder>() {
        @Override
        public Reminder createFromParcel(Parcel in) {
            return new Reminder(in);
        }

        @Override
        public Reminder[] newArray(int size) {
            return new Reminder[size];
        }
    };
}
