/*
 * Runs a session registration or unregistration off the main thread. Subclasses supply the request
 * URL, the JSON body and the dispatch. doInBackground first sets the schedule item's pending
 * status and saves it, then broadcasts the session as pending, and only then dispatches, passing a
 * JSON context (session, schedule item, event, operation, capacity type) for the callback. A
 * missing session, or unregistering with no schedule item, ends the task before anything is saved,
 * broadcast or sent.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;

import org.json.JSONObject;

/**
 * Sends a session registration or unregistration to the hub. The schedule item is marked pending first (so the
 * lists show it and polling can resume after a restart); {@link SessionReservationCallback} handles the answer.
 */
public abstract class SessionReservationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Holds the session, the register or unregister intent, and the event oid that doInBackground
     * reads.
     */
    private final SessionSchedulingRequest request;

    protected SessionReservationTask(SessionSchedulingRequest request) {
        this.request = request;
    }

    protected abstract JSONObject buildSessionRequestJSONBody(Session session, ScheduleItem scheduleItem);

    protected abstract String getRequestUrl(Session session, ScheduleItem scheduleItem);

    protected abstract void dispatch(String requestUrl, JSONObject jsonReservationBody, JSONObject jsonCallbackBody);

    @Override
    protected Void doInBackground(Void... params) {
        Session session = request.getSession();
        if (session == null) {
            return null;
        }
        boolean register = request.isIntendingToRegister();
        ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(session);
        if (register) {
            // When registering with no schedule item yet, one is created that points at the
            // session's table and oid and copies its name and times, then it is saved as added.
            if (scheduleItem == null) {
                scheduleItem = new ScheduleItem();
                scheduleItem.put("entity_table_name", session.getTableName());
                scheduleItem.put("entity_record_oid", session.getOid());
                scheduleItem.setName(session.getName());
                scheduleItem.setStartDatetime(session.getStartDatetime());
                scheduleItem.setEndDatetime(session.getEndDatetime());
            }
            scheduleItem.setRegistrationStatus(ScheduleItem.RegistrationStatus.pending_registration.name());
            scheduleItem.saveWithStatus(ScheduleItem.Status.added);
        } else {
            // Unregistering needs an existing schedule item; without one there is nothing to mark,
            // so nothing is broadcast or sent.
            if (scheduleItem == null) {
                return null;
            }
            scheduleItem.setRegistrationStatus(ScheduleItem.RegistrationStatus.pending_unregistration.name());
            scheduleItem.save();
        }
        // Sent after the save and before the request, so listeners that reload the item see the
        // pending status.
        SessionRegistrationState.sendBroadcast("sessionsPending", session.getOid());

        String operation = register ? "register" : "unregister";
        SessionReservationRequestContextWrapper context = new SessionReservationRequestContextWrapper(null,
                session.getOid(), scheduleItem.getOid(), request.getEventOid(), operation, session.getCapacityType());
        // Arguments are evaluated left to right, so getRequestUrl runs before
        // buildSessionRequestJSONBody, and both see the schedule item as just saved.
        dispatch(getRequestUrl(session, scheduleItem), buildSessionRequestJSONBody(session, scheduleItem), context.getJsonObject());
        return null;
    }
}
