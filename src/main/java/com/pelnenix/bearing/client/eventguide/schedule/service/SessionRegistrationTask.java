/*
 * Supplies the register-specific parts of a reservation request for SessionReservationTask. The
 * body names the activity by its oid, the URL is the fixed V3 registration endpoint, and the
 * request goes out as a POST whose response is handled by SessionReservationCallback.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionRegistrationTask extends SessionReservationTask
{
    private static final String TAG = "SessionRegistrationTask";

    public SessionRegistrationTask(SessionSchedulingRequest schedulingRequest)
    {
        super(schedulingRequest);
    }

    @Override
    protected JSONObject buildSessionRequestJSONBody(Session activity, ScheduleItem schedule)
    {
        JSONObject jsonObject = new JSONObject();
        // Use the activity itself for registration.
        try
        {
            jsonObject.put("activity_oid", activity.getOid());
        }
        catch (JSONException e)
        {
            // On a JSONException the error is logged and the empty object is still returned, so
            // the request is sent without activity_oid.
            CCLogger.error(TAG, "buildSessionRequestJSONBody", "Error adding activity oid to request body", e);
        }

        return jsonObject;
    }

    @Override
    protected String getRequestUrl(Session session, ScheduleItem schedule)
    {
        // Register for this activity.
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SESSION_REGISTRATION_URL);
        // The URL is the same for every session, so the body is the only place the activity is
        // named.
        return compassUriBuilder.toString();
    }

    @Override
    protected void dispatch(String url, JSONObject body, JSONObject jsonObject)
    {
        // The callback is passed as a class, and the third argument fills the position that the
        // polling manager uses for the request context read back by the callbacks.
        CompassHttpClient.getInstance().post(url, body, jsonObject).dispatch(SessionReservationCallback.class);
    }
}
