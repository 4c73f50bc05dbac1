/*
 * Carries what is needed to add a session to, or drop it from, the schedule, with the event's oid,
 * and can be written to and rebuilt from a Parcel. A handler in the chain can ask
 * scheduledSessionConflictsWithExistingSessions whether the session overlaps a non-declined
 * schedule item. Calling displayHubAlertMessageAndOverrideResponse shows a toast and sets
 * conflictAccepted, after which the check answers false. conflictAccepted is parcelled with the
 * other fields, so that answer survives the request being rebuilt.
 */
package com.pelnenix.bearing.client.util.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Date;

/**
 * A request to add a session to the user's schedule (register) or to remove it (unregister).
 */
public class SessionSchedulingRequest extends Request {

    private String eventOid;
    private Session session;
    private boolean intendingToRegister;
    private TrackedParameterContext trackedContext;
    /**
     * Set only by displayHubAlertMessageAndOverrideResponse; false until then.
     */
    private boolean conflictAccepted;

    public SessionSchedulingRequest(String eventOid, Session session, boolean intendingToRegister, TrackedParameterContext trackedContext) {
        this.eventOid = eventOid;
        this.session = session;
        this.intendingToRegister = intendingToRegister;
        this.trackedContext = trackedContext;
    }

    /**
     * Reads in the exact order writeToParcel writes: the base class's dialog response first, then
     * the fields. A change to one side must be made to the other.
     */
    private SessionSchedulingRequest(Parcel in) {
        readFromParcel(in);
        eventOid = in.readString();
        session = in.readParcelable(Session.class.getClassLoader());
        intendingToRegister = in.readByte() != 0;
        trackedContext = (TrackedParameterContext) in.readSerializable();
        conflictAccepted = in.readByte() != 0;
    }

    public String getEventOid() {
        return eventOid;
    }

    public Session getSession() {
        return session;
    }

    public boolean isIntendingToRegister() {
        return intendingToRegister;
    }

    public TrackedParameterContext getTrackedContext() {
        return trackedContext;
    }

    /**
     * @return whether the session to add overlaps a session already on the schedule (unless the user was told so)
     */
    public boolean scheduledSessionConflictsWithExistingSessions() {
        // Only a registration can conflict. An unregistration, an already accepted conflict or a
        // missing session answers false.
        if (!intendingToRegister || conflictAccepted || session == null) {
            return false;
        }
        Date start = session.getStartDatetime();
        Date end = session.getEndDatetime();
        // A session without both times can't be placed, so it is treated as not overlapping.
        if (start == null || end == null) {
            return false;
        }
        for (ScheduleItem item : ScheduleItem.findAllNonDeclinedScheduleItems()) {
            // Skips the schedule item for this same session, and items without both times.
            if (session.getOid().equals(item.getEntityRecordOid()) || item.getStartDatetime() == null || item.getEndDatetime() == null) {
                continue;
            }
            // Strict overlap. For the session 10:00–11:00, an item 10:30–11:30 conflicts. An item
            // 11:00–12:00 does not, since its start is not before 11:00, and an item 9:00–10:00
            // does not either, since its end is not after 10:00.
            if (item.getStartDatetime().before(end) && item.getEndDatetime().after(start)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells the user the session overlaps the schedule; the request then goes on.
     */
    public void displayHubAlertMessageAndOverrideResponse() {
        // Set before the toast is shown; the toast is made from the application context.
        conflictAccepted = true;
        Toast.makeText(ApplicationDelegate.getContext(), R.string.schedule_session_conflict_message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestSucceeded() {
    }

    @Override
    public void onRequestFailed() {
    }

    @Override
    public void onRequestCancelled() {
    }

    /**
     * Field order here is the order the Parcel constructor reads; booleans go as one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(eventOid);
        dest.writeParcelable(session, flags);
        dest.writeByte((byte) (intendingToRegister ? 1 : 0));
        dest.writeSerializable(trackedContext);
        dest.writeByte((byte) (conflictAccepted ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Parcel rebuild the request through the private constructor.
     */
    public static final Parcelable.Creator<SessionSchedulingRequest> CREATOR = new Parcelable.Creator<SessionSchedulingRequest>() {
        public SessionSchedulingRequest createFromParcel(Parcel in) {
            return new SessionSchedulingRequest(in);
        }

        public SessionSchedulingRequest[] newArray(int size) {
            return new SessionSchedulingRequest[size];
        }
    };
}
