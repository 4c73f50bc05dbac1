/*
 * Removes a session from the user's schedule by reusing the reservation task flow. It overrides
 * only the request URL, the request body and the HTTP method.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;

import org.json.JSONObject;

/**
 * Asynchronous task used to unregister (remove) a session from the User's schedule/agenda.
 */
public class SessionUnregistrationTask extends SessionReservationTask {

    public SessionUnregistrationTask(SessionSchedulingRequest request) {
        super(request);
    }

    @Override
    protected String getRequestUrl(Session session, ScheduleItem scheduleItem) {
        // The unregistration URL ends with the schedule item's oid, so the request targets the
        // existing schedule entry rather than the session itself. Because of this, scheduleItem
        // must not be null here.
        final CompassUriBuilder uriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SESSION_UNREGISTRATION_URL);
        uriBuilder.appendPath(scheduleItem.getOid());
        return uriBuilder.toString();
    }

    @Override
    protected void dispatch(String requestUrl, JSONObject jsonReservationBody, JSONObject jsonCallbackBody) {
        // Sends an HTTP DELETE and routes the reply to SessionReservationCallback, the same
        // callback type the reservation request uses.
        CompassHttpClient.getInstance().delete(requestUrl, jsonReservationBody, jsonCallbackBody).dispatch(
            SessionReservationCallback.class);
    }
    
    @Override
    protected JSONObject buildSessionRequestJSONBody(Session session, ScheduleItem scheduleItem) {
        // No JSON body is built, because the schedule item oid in the URL already identifies the
        // entry to remove.
        return null;
    }
}
