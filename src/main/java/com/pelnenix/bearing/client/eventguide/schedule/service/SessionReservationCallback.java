/*
 * Receives hub responses for register and unregister requests and for their status polls. Each
 * response is first compared with the currently selected event, and one for another event is
 * ignored. A response that arrives normally is parsed into a ReservationResponse and routed by its
 * request status. Success and failure go to a complete handler chosen by the operation stored in
 * the request context. Pending schedules the next poll through SessionSchedulingPollingManager,
 * and expired calls the handler's handleExpired. HTTP errors are turned into a synthetic failed
 * response. The request context JSON carries the operation, the oids and the poll counters from
 * one request to the next.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationResponse;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.ReservationStatusPollingInfo;
import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.net.httpclient.AsyncDispatchCallback;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterValue;

import org.json.JSONArray;

/**
 *  This class is the HTTP Request Callback for sending a session registration or unregistration request up to the hub.  There's a "CompleteHandler" for
 *  handling the different status and operation combinations.
 *
 * @see ReservationResponse for the response model object that is passed to the CompleteHandler
 * @see SessionReservationTask for how the request is sent to the hub
 * @see SessionSchedulingPollingManager for polling for registration state from the hub.
 */

public class SessionReservationCallback extends AsyncDispatchCallback
{
    private static final String TAG = "SessionReservationCallback";


    /**
     * There are two implementations, one for register and one for unregister. handleExpired gets
     * no response because it is also reached from polling without a usable body.
     */
    public interface SessionReservationCompleteHandler
    {
        void handleSuccess(HttpRequestDetails requestDetails, ReservationResponse details);
        //handleFailure handles failed requests and error responses
        void handleFailure(HttpRequestDetails requestDetails, ReservationResponse details);
        void handleExpired(HttpRequestDetails details);
    }

    @Override
    public void onBackgroundComplete(HttpRequestDetails requestDetails, JsonHttpResult jsonHttpResult)
    {
        // A response that belongs to a different event than the selected one is dropped before any
        // local data changes.
        if (!shouldProceed(requestDetails))
            return;

        ReservationResponse reservationResponse = new ReservationResponse(jsonHttpResult.json);
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(requestDetails.context());
        // The handler is chosen from the operation saved in the request context, because the
        // response itself does not say which operation it answers.
        SessionReservationCompleteHandler reservationCompleteHandler = getReservationCompleteHandler(contextWrapper.getReservationOperation());

        switch (reservationResponse.getRequestStatus())
        {
            case "success":
                reservationCompleteHandler.handleSuccess(requestDetails, reservationResponse);
                break;
            case "pending":
                handlePendingRequest(requestDetails, reservationResponse);
                break;
            case "expired":
                handleExpiredRequest(requestDetails);
                break;
            case "failed":
            // Any status that is not recognised is treated as a failure.
            default:
                reservationCompleteHandler.handleFailure(requestDetails, reservationResponse);
                // The analytics metric is logged after the handler has updated local state.
                logRequestFailedWithSpecificReasonMetric(contextWrapper, reservationResponse);
                break;
        }
    }

    private void handlePendingRequest(HttpRequestDetails requestDetails, ReservationResponse reservationResponse)
    {
        ReservationStatusPollingInfo pollInfo = reservationResponse.getPollInfo();
        // Without poll info nothing is scheduled, and the local item stays in its pending state.
        if (pollInfo == null)
        {
            CCLogger.error(TAG, "handlePendingRequest", "Error grabbing the polling info. Please check with the server team");
            return;
        }
        SessionReservationRequestContextWrapper requestContextWrapper = new SessionReservationRequestContextWrapper(requestDetails.context());
        // A pending answer clears the counters for dependency-error retries, so a later 424 starts
        // its schedule from the beginning.
        requestContextWrapper.resetDependencyErrorRetries();

        //update the table so we can start polling when app is in the background
        ScheduleItem scheduleItem = ScheduleItem.findWithRecordOid(requestContextWrapper.getSessionOid());
        if(scheduleItem != null)
        {
            scheduleItem.setRegistrationStatusUrl(pollInfo.getStatusUrl());
            scheduleItem.save();
        }

        int nthPolling = requestContextWrapper.getNthPolling();
        long[] statusPollSchedule = pollInfo.getStatusPollSchedule();
        // For a schedule of [2000, 4000], the first pending answer polls after 2000 ms with the
        // counter at 1, and the second polls after 4000 ms. After that only expiry is checked. If
        // the schedule is used up before the expiry time, no further poll is made here.
        if (nthPolling < statusPollSchedule.length)
        {
            long delayTime = statusPollSchedule[nthPolling];
            // expiresAt is compared with currentTimeMillis, so it is read as epoch milliseconds.
            // Once it has passed, the counter jumps to the end, so this poll is the last one and
            // its pending reply leads to expiry.
            if (System.currentTimeMillis() > pollInfo.getExpiresAt())
                requestContextWrapper.setNthPolling(statusPollSchedule.length);
            else
                requestContextWrapper.setNthPolling(nthPolling + 1);

            // The poll goes to the status URL from the response rather than the original request
            // URL, and it carries the updated context.
            SessionSchedulingPollingManager.getInstance().schedulePoll(pollInfo.getStatusUrl(), null, requestContextWrapper.getJsonObject(), delayTime);
        }
        else if (System.currentTimeMillis() > pollInfo.getExpiresAt())
             handleExpiredRequest(requestDetails);
    }

    private void handleExpiredRequest(HttpRequestDetails requestDetails)
    {
        SessionReservationRequestContextWrapper requestContextWrapper= new SessionReservationRequestContextWrapper(requestDetails.context());
        SessionReservationCompleteHandler completeHandler = getReservationCompleteHandler(requestContextWrapper.getReservationOperation());
        completeHandler.handleExpired(requestDetails);
        // The expired reason is logged after the handler has run, using values from the context.
        AnalyticsEngine.logSessionEnrollmentRequestError(TrackedParameterValue.EVENT_SCHEDULE_ITEM_REASON_EXPIRED.toString(), requestContextWrapper.getReservationOperation(), requestContextWrapper.getSessionCapacityType(), requestContextWrapper.getSessionOid());
    }

    private void logRequestFailedWithSpecificReasonMetric(SessionReservationRequestContextWrapper contextWrapper, ReservationResponse reservationResponse)
    {
        String errorReason = null;
        JSONArray errors = reservationResponse.getErrors();
        if (errors != null && errors.length() > 0 && errors.optJSONObject(0) != null)
        {
            // This stays null when the code is missing, whereas the complete handlers fall back to
            // error_connecting.
            errorReason = errors.optJSONObject(0).optString("code", null);
        }
        AnalyticsEngine.logSessionEnrollmentRequestError(errorReason, contextWrapper.getReservationOperation(), contextWrapper.getSessionCapacityType(), contextWrapper.getSessionOid());
    }

    @Override
    public void onBackgroundError(HttpRequestDetails requestDetails, ErrorHttpResult error)
    {
        if (!shouldProceed(requestDetails))
            return;

        // An error without a request context produces no handler call and no metric.
        if (requestDetails.context() != null)
        {
            SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(requestDetails.context());

            boolean lostConnection = false;

            // Only these four statuses count as a lost connection. Any other status, or a missing
            // error object, gives unknown_failure.
            if (error.error != null){
                switch (error.error.getStatusCode())
                {
                    //Conditions where the device did not receive a response
                    case DEVICE_OFFLINE:
                    case GATEWAY_TIMEOUT:
                    case NETWORK_REQUEST_TIMEOUT:
                    case CONNECT_EXCEPTION:
                        lostConnection = true;
                        break;
                    default:
                        lostConnection = false;
                        break;
                }
            }

            // The generic reason is logged for every HTTP error, before the specific failure is
            // handled.
            AnalyticsEngine.logSessionEnrollmentRequestError(TrackedParameterValue.EVENT_SCHEDULE_ITEM_REASON_GENERIC.toString(), contextWrapper.getReservationOperation(), contextWrapper.getSessionCapacityType(), contextWrapper.getSessionOid());

            String sessionOid = null;
            String scheduleItemOid = null;
            String errorCode = "unknown_failure";

            // Register fills only the session oid. Unregister and any other operation fill only
            // the schedule item oid, and the unregister handler falls back to the context when its
            // oid is empty.
            switch (contextWrapper.getReservationOperation())
            {
                case "register":
                    sessionOid = contextWrapper.getSessionOid();
                    errorCode = lostConnection ? "error_connecting" : "unknown_failure";
                    break;
                case "unregister":
                default:
                    scheduleItemOid = contextWrapper.getScheduleItemOid();
                    errorCode = lostConnection ? "error_connecting" : "unknown_failure";
                    break;
            }

            SessionReservationCompleteHandler reservationCompleteHandler = getReservationCompleteHandler(contextWrapper.getReservationOperation());

            ReservationResponse reservationResponse = ReservationResponse.buildErrorReservationResponse(contextWrapper.getReservationOperation(), "failed", sessionOid, scheduleItemOid, errorCode);
            reservationCompleteHandler.handleFailure(requestDetails, reservationResponse);
        }
    }

    private boolean shouldProceed(HttpRequestDetails requestDetails)
    {
        //do not process requests that don't match the currently selected event
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(requestDetails.context());
        // TextUtils.equals treats two nulls as equal, so a request with no event oid goes ahead
        // when no event is selected.
        return TextUtils.equals(contextWrapper.getEventOid(), Event.getSelectedEventOid());
    }

    /**
     * A new handler is built on each call. The method returns null when the operation is empty or
     * not recognised, and it only logs a warning for an unknown value.
     */
    SessionReservationCompleteHandler getReservationCompleteHandler(String operation)
    {
        SessionReservationCompleteHandler reservationCompleteHandler = null;
        if (!TextUtils.isEmpty(operation))
        {
            switch (operation)
            {
                case "register":
                    reservationCompleteHandler = new SessionRegistrationCompleteHandler();
                    break;
                case "unregister":
                    reservationCompleteHandler = new SessionUnregistrationCompleteHandler();
                    break;
                default:
                    CCLogger.warn(TAG, "getReservationCompleteHandler", "unrecognized operation: " + operation);
            }
        }
        return reservationCompleteHandler;
    }
}
