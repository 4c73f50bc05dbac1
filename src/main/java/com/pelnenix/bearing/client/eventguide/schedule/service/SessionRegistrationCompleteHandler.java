/*
 * Applies the result of a register request to the local ScheduleItem store and tells listeners. On
 * success, a schedule activity returned by the server replaces the local pending item, which is
 * looked up by session oid. Without such an activity, the pending item is marked registered. A
 * failure whose code is already_registered takes the same path. Any other failure deletes the
 * pending item, and a session_full failure also marks a limited-capacity session as full. Every
 * failure shows a notification and sends a broadcast. An expired request becomes a synthetic
 * failure with the code error_connecting.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.schedule.SessionReservationNotificationHelper;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationResponse;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;

import org.json.JSONArray;

public class SessionRegistrationCompleteHandler implements SessionReservationCallback.SessionReservationCompleteHandler
{
    @Override
    public void handleSuccess(HttpRequestDetails requestDetails, ReservationResponse reservationResponse)
    {
        ScheduleItem newScheduleItem = reservationResponse.getScheduleActivity();
        // The pending item is matched by the session oid, not by a schedule item oid.
        ScheduleItem pending = ScheduleItem.findWithRecordOid(reservationResponse.getSessionOid());

        // A server-supplied item is preferred over the local placeholder because it is the record
        // the hub created.
        if (newScheduleItem != null)
        {
            if (pending != null)
            {
                // Remove the pending item and save the new one as added
                pending.delete();
            }
            newScheduleItem.saveWithStatus(ScheduleItem.Status.added);
        }
        else if (pending != null)
        {
            pending.setRegistrationStatus(ScheduleItem.RegistrationStatus.registered.name());
            pending.saveWithStatus(ScheduleItem.Status.added);
        }

        // The broadcast is sent even if neither a new item nor a pending item exists.
        SessionRegistrationState.sendBroadcast("sessionsAdded", reservationResponse.getSessionOid());
    }

    @Override
    public void handleFailure(HttpRequestDetails requestDetails, ReservationResponse reservationResponse)
    {
        JSONArray errors = reservationResponse.getErrors();
        // error_connecting is used when the errors array is missing or empty, or when its first
        // entry has no code.
        String errorCode = "error_connecting";
        if (errors != null && errors.length() > 0 && errors.optJSONObject(0) != null)
            errorCode = errors.optJSONObject(0).optString("code", "error_connecting");

        // The default is removal because, except for already_registered, the pending item is
        // deleted below.
        String intentName = "sessionsRemoved";
        String sessionOid = reservationResponse.getSessionOid();
        ScheduleItem pending = ScheduleItem.findWithRecordOid(sessionOid);

        // This branch repeats the success path of handleSuccess, but it still falls through to the
        // failure notification below.
        if ("already_registered".equals(errorCode))
        {
            // Registering for a session that's already registered counts as a success.

            intentName = "sessionsAdded";

            ScheduleItem newScheduleItem = reservationResponse.getScheduleActivity();
            if (newScheduleItem != null)
            {
                if (pending != null)
                    pending.delete();
                newScheduleItem.saveWithStatus(ScheduleItem.Status.added);
            }
            else if (pending != null)
            {
                pending.setRegistrationStatus(ScheduleItem.RegistrationStatus.registered.name());
                pending.saveWithStatus(ScheduleItem.Status.added);
            }
        }
        else
        {
            if (pending != null)
            {
                // Deleting the pending item takes the optimistic entry off the user's schedule.
                pending.delete();
            }

            if ("session_full".equals(errorCode))
            {
                // if the activity has limited capacity, set its state to "full"
                Session activity = Session.findFirstByOid(Session.class, sessionOid);
                // Only sessions whose capacity type is limited are changed. For other sessions a
                // session_full error leaves the session untouched and sends no sessionsFull
                // broadcast.
                if (activity != null && "limited".equals(activity.getCapacityType()))
                {
                    activity.setUpdatedBy("C");
                    activity.setSessionState("full");
                    activity.save();
                    SessionRegistrationState.sendBroadcast("sessionsFull", sessionOid);
                }
            }
        }

        // The notification carries the resolved error code, and the event oid is read from the
        // original request context.
        SessionReservationNotificationHelper.showSessionReservationNotification("register", new SessionReservationRequestContextWrapper(requestDetails.context()).getEventOid(), sessionOid, errorCode);

        SessionRegistrationState.sendBroadcast(intentName, sessionOid);
    }

    @Override
    public void handleExpired(HttpRequestDetails details)
    {
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(details.context());
        // This reuses the failure path, so an expired registration ends with the error_connecting
        // code, the notification and the sessionsRemoved broadcast.
        ReservationResponse response = ReservationResponse.buildErrorReservationResponse("register", "failed", contextWrapper.getSessionOid(), contextWrapper.getScheduleItemOid(), "error_connecting");
        handleFailure(details,response);
    }
}
