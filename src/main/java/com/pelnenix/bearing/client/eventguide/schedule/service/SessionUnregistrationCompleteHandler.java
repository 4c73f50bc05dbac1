/*
 * Applies the result of an unregister request to the local ScheduleItem store. It looks up the
 * item by schedule item oid, taken from the response or else from the request context. On success
 * it deletes the item and broadcasts sessionsRemoved with the item's session oid. A failure with
 * the code already_unregistered is treated as success. Any other failure sets the item back to
 * registered, then shows a notification and broadcasts sessionsAdded. An expired request becomes a
 * synthetic failure with the code error_connecting.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.text.TextUtils;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.schedule.SessionReservationNotificationHelper;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationResponse;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;

import org.json.JSONArray;

public class SessionUnregistrationCompleteHandler implements SessionReservationCallback.SessionReservationCompleteHandler
{
    @Override
    public void handleSuccess(HttpRequestDetails requestDetails, ReservationResponse reservationResponse)
    {
        String unregisteredItemOid = reservationResponse.getScheduleItemOid();

        // Fall back to the schedule item oid stored in the request context
        SessionReservationRequestContextWrapper wrapper = new SessionReservationRequestContextWrapper(requestDetails.context());
        // The response may carry no item oid, for example a synthetic error response, so the oid
        // from the original request is used instead.
        if (TextUtils.isEmpty(unregisteredItemOid))
            unregisteredItemOid = wrapper.getScheduleItemOid();


        // Look up the schedule item and remove it if it exists.
        ScheduleItem unregisteredSession = ScheduleItem.findFirstByOid(ScheduleItem.class, unregisteredItemOid);
        if (unregisteredSession != null)
        {
            // The broadcast carries the session's record oid rather than the schedule item oid,
            // and it is sent only when the item is found.
            SessionRegistrationState.sendBroadcast("sessionsRemoved", unregisteredSession.getEntityRecordOid());

            unregisteredSession.delete();
        }
    }

    @Override
    public void handleFailure(HttpRequestDetails requestDetails, ReservationResponse reservationResponse)
    {
        String unregisteredItemOid = reservationResponse.getScheduleItemOid();
        if (TextUtils.isEmpty(unregisteredItemOid))
            unregisteredItemOid = new SessionReservationRequestContextWrapper(requestDetails.context()).getScheduleItemOid();

        JSONArray errors = reservationResponse.getErrors();
        // error_connecting is used when the errors array is missing or empty, or when its first
        // entry has no code.
        String errorCode = "error_connecting";
        if (errors != null && errors.length() > 0 && errors.optJSONObject(0) != null)
        {
            errorCode = errors.optJSONObject(0).optString("code", "error_connecting");
        }

        if ("already_unregistered".equals(errorCode))
        {
            // Returning here means no failure notification is shown.
            handleSuccess(requestDetails, reservationResponse);
            return;
        }

        ScheduleItem unregisteredSession = ScheduleItem.findFirstByOid(ScheduleItem.class, unregisteredItemOid);
        if (unregisteredSession != null)
        {
            // This reverts the pending unregistration, so the session shows as registered again.
            unregisteredSession.setRegistrationStatus(ScheduleItem.RegistrationStatus.registered.name());
            unregisteredSession.saveWithStatus(ScheduleItem.Status.added);
        }

        // The notification and the broadcast both need the item's session oid, so neither is sent
        // when the item is missing.
        if (unregisteredSession == null)
            return;

        SessionReservationNotificationHelper.showSessionReservationNotification("unregister", new SessionReservationRequestContextWrapper(requestDetails.context()).getEventOid(), unregisteredSession.getEntityRecordOid(), errorCode );

        SessionRegistrationState.sendBroadcast("sessionsAdded", unregisteredSession.getEntityRecordOid());
    }

    @Override
    public void handleExpired(HttpRequestDetails details)
    {
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(details.context());
        // Routing through handleFailure restores the item and notifies with the error_connecting
        // code.
        ReservationResponse reservationResponse = ReservationResponse.buildErrorReservationResponse("unregister", "failed", contextWrapper.getSessionOid(), contextWrapper.getScheduleItemOid(), "error_connecting");
        handleFailure(details,reservationResponse);
    }
}
