package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A session (an "activity") of the event. Sessions of limited capacity (capacity_type "limited") are reserved
 * through the server; session_state says whether one is "full".
 */
@DatabaseTable(tableName = "activities")
public class Session extends SyncObject implements Parcelable, IRemindable {

    /** Capacity status: no capacity applies (feature off, unlimited session). */
    public static final int CAPACITY_NONE = 0;
    /** Capacity status: limited session that is full, not in the user's schedule: it can't be added. */
    public static final int CAPACITY_FULL = 1;
    /** Capacity status: limited session the user is registered for (PillView: "Spot reserved"). */
    public static final int CAPACITY_REGISTERED = 2;
    /** Capacity status: limited session with seats left, not in the user's schedule (PillView: "Add to reserve"). */
    public static final int CAPACITY_AVAILABLE = 3;
    /** Capacity status: a registration or unregistration of the user is pending. */
    public static final int CAPACITY_PENDING = 4;
    /** Capacity status: registration is handled by an outside system (external source): it can't be added here. */
    public static final int CAPACITY_EXTERNAL = 5;
    /** Capacity status: the user is registered for a session handled by an outside system. */
    public static final int CAPACITY_EXTERNAL_REGISTERED = 6;
    /** Capacity status: limited session that is full and the user is registered for. */
    public static final int CAPACITY_REGISTERED_FULL = 7;

    public Session() {
        super();
    }

    public Session(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("session_description", String.class);
        map.put("session_code", String.class);
        map.put("start_datetime", Date.class);
        map.put("end_datetime", Date.class);
        map.put("location_oid", String.class);
        map.put("location_name", String.class);
        map.put("track_oid", String.class);
        map.put("icon_name", String.class);
        map.put("parent_session_oid", String.class);
        map.put("capacity_type", String.class);
        map.put("session_state", String.class);
        map.put("external_ref", String.class);
        map.put("external_source", String.class);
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
     * @param isScheduled the session is in the user's schedule
     * @param capacityType "limited" for a session of limited capacity
     * @param sessionState "full" once no seat is left
     * @param isPending a registration or unregistration is under way
     * @param capacityIntegrationEnabled the event manages session capacity
     * @param externalSource the outside system that handles registration, if any
     * @param user the user
     * @return one of the CAPACITY_ statuses
     */
    public static int getCapacityStatus(boolean isScheduled, String capacityType, String sessionState, boolean isPending,
                                        boolean capacityIntegrationEnabled, String externalSource, User user) {
        if (!capacityIntegrationEnabled) {
            return CAPACITY_NONE;
        }
        if (isPending) {
            return CAPACITY_PENDING;
        }
        if (!TextUtils.isEmpty(externalSource)) {
            return isScheduled ? CAPACITY_EXTERNAL_REGISTERED : CAPACITY_EXTERNAL;
        }
        if (!"limited".equals(capacityType)) {
            return CAPACITY_NONE;
        }
        boolean full = "full".equals(sessionState);
        if (isScheduled) {
            return full ? CAPACITY_REGISTERED_FULL : CAPACITY_REGISTERED;
        }
        return full ? CAPACITY_FULL : CAPACITY_AVAILABLE;
    }

    public int getCapacityStatus(boolean isScheduled, boolean isPending, boolean capacityIntegrationEnabled, User user) {
        return getCapacityStatus(isScheduled, getCapacityType(), getSessionState(), isPending, capacityIntegrationEnabled,
                getExternalSource(), user);
    }

    /**
     * @return whether the user may add the session to the schedule (or remove it) with that capacity status
     */
    public static boolean isSchedulingEnabled(boolean sessionSchedulingEnabled, int capacityStatus) {
        return sessionSchedulingEnabled && capacityStatus != CAPACITY_FULL && capacityStatus != CAPACITY_EXTERNAL
                && capacityStatus != CAPACITY_EXTERNAL_REGISTERED;
    }

    /**
     * Adds the session to the user's schedule (or removes it) in the background, here and on the hub, and tells
     * the screens.
     */
    public static void toggleScheduleSingleAsync(final Session session, final boolean add, final HttpClientResultCallback callback) {
        if (session == null) {
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MyScheduleHandler handler = new MyScheduleHandler();
                ScheduleItem item = ScheduleItem.scheduleItemForActivity(session);
                if (add && item == null) {
                    item = new ScheduleItem();
                    item.put("entity_table_name", session.getTableName());
                    item.put("entity_record_oid", session.getOid());
                    item.setName(session.getName());
                    item.setStartDatetime(session.getStartDatetime());
                    item.setEndDatetime(session.getEndDatetime());
                    item.saveWithStatus(ScheduleItem.Status.added);
                    handler.addToSchedule(item, callback);
                } else if (!add && item != null) {
                    handler.deleteScheduleItem(item);
                }
                SessionRegistrationState.sendAddRemoveBroadcast(add, session.getOid());
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * @return whether the session's live polls are open: the session is under way
     */
    public boolean isPollAvailable() {
        Date now = new Date();
        Date start = getStartDatetime();
        Date end = getEndDatetime();
        return start != null && end != null && !now.before(start) && !now.after(end);
    }

    @Override
    public String getTableName() {
        return "activities";
    }

    public String getName() {
        return getAsString("name");
    }

    public String getSessionDescription() {
        return getAsString("session_description");
    }

    public String getSessionCode() {
        return getAsString("session_code");
    }

    @Override
    public Date getStartDatetime() {
        return getAsEventDate("start_datetime");
    }

    public Date getEndDatetime() {
        return getAsEventDate("end_datetime");
    }

    public String getLocationOid() {
        return getAsString("location_oid");
    }

    public String getLocationName() {
        return getAsString("location_name");
    }

    public String getTrackOid() {
        return getAsString("track_oid");
    }

    public String getIconName() {
        return getAsString("icon_name");
    }

    public String getParentSessionOid() {
        return getAsString("parent_session_oid");
    }

    /** @return true if the session belongs to a parent session */
    public static boolean isSubsession(Session session) {
        return session != null && !TextUtils.isEmpty(session.getParentSessionOid());
    }

    /** @return true if other sessions name this one as their parent */
    public static boolean hasSubsessions(Session session) {
        return session != null && SyncObject.findFirstByCriteria(Session.class, "parent_session_oid = ?", session.getOid()) != null;
    }

    public String getCapacityType() {
        return getAsString("capacity_type");
    }

    public String getSessionState() {
        return getAsString("session_state");
    }

    public void setSessionState(String sessionState) {
        put("session_state", sessionState);
    }

    public String getExternalRef() {
        return getAsString("external_ref");
    }

    public String getExternalSource() {
        return getAsString("external_source");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };
}
