package com.pelnenix.bearing.client.eventguide.schedule.service.model;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.model.ScheduleItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container object which models the response of a reservation request.
 * 
 */
public class ReservationResponse {

    private JSONArray errors;
    private String requestStatus;
    private String sessionOid;
    private String scheduleItemOid;
    private String requestAction;
    private ScheduleItem scheduleActivity;
    private ReservationStatusPollingInfo pollInfo;

    /**
     * Constructs the response object based on the provided JSON response object.
     * 
     * @param sessionRequestResponse
     *            the JSON response of the session reservation request
     */
    public ReservationResponse(JSONObject sessionRequestResponse) {
        super();
        // isNull covers both a missing key and an explicit JSON null, so either case gives a Java
        // null instead of a string from optString. The oid and operation fields below follow the
        // same rule.
        this.requestStatus = sessionRequestResponse.isNull("status") ? null : sessionRequestResponse.optString("status");
        // Null when the response has no "errors" array.
        this.errors = sessionRequestResponse.optJSONArray("errors");
        this.sessionOid = sessionRequestResponse.isNull("activity_oid") ? null : sessionRequestResponse
            .optString("activity_oid");
        this.scheduleItemOid = sessionRequestResponse.isNull("scheduled_activity_oid") ? null : sessionRequestResponse
            .optString("scheduled_activity_oid");
        // scheduleActivity stays null unless "scheduled_activity" is present and is a JSON object.
        JSONObject jsonScheduleActivityObject = sessionRequestResponse
            .optJSONObject("scheduled_activity");
        if (jsonScheduleActivityObject != null) {
            this.scheduleActivity = (ScheduleItem) AggregateDeserializer.fromPropertyJSON(
                ScheduleItem.class, "schedule_item", jsonScheduleActivityObject);
        }
        // pollInfo stays null unless "status_data" is a JSON object, so callers must check it
        // before polling.
        if (sessionRequestResponse.optJSONObject("status_data") != null) {

            this.pollInfo = new ReservationStatusPollingInfo(
                sessionRequestResponse.optJSONObject("status_data"));
        }
        this.requestAction = sessionRequestResponse.isNull("operation") ? null
            : sessionRequestResponse.optString("operation");
    }

    /**
     * @return the status of the server request
     */
    public String getRequestStatus() {
        return requestStatus;
    }

    /**
     * @return the errors that occurred during a failed request. This JSONArray will contain JSONObjects that
     *         describe the error
     *         <p>
     *         Ex: <br/>
     *         '{"errors" : [ {"code":"alreadyScheduled"} ] }'
     *         </p>
     */
    public JSONArray getErrors() {
        return errors;
    }

    /**
     * @return the sessionOid corresponding with this request
     */
    public String getSessionOid() {
        return sessionOid;
    }

    /**
     * @return the scheduleItemOid coresponding with this request
     */
    public String getScheduleItemOid() {
        return scheduleItemOid;
    }

    /**
     * @return the ScheduleItem created due to a successful request will be returned in JSON form, which is parsed into
     *         this object by default when using the provided factory
     *         methods. Will be null if the request failed due to an HTTP error, or an error code was returned on the
     *         response.
     */
    public ScheduleItem getScheduleActivity() {
        return this.scheduleActivity;
    }

    /**
     * @return the object containing the info needed for polling
     */
    public ReservationStatusPollingInfo getPollInfo() {
        return this.pollInfo;
    }

    /**
     * @param requestAction
     *            the requested session operation to be reflected in the status and error information
     * @param requestStatus
     *            the status of the request
     * @param sessionOid
     *            the session to be modified
     * @param scheduleItemOid
     *            the scheduleItem associated with the session
     * @param errorCode
     *            any error message that might have occurred
     * @return a ReservationResponse representing the provided error information
     */
    public static ReservationResponse buildErrorReservationResponse(String requestAction, String requestStatus, String sessionOid,
        String scheduleItemOid, String errorCode) {
        // Builds JSON in the same shape a server response has, so the normal constructor parses
        // it. For example, errorCode "alreadyScheduled" becomes "errors":
        // [{"code":"alreadyScheduled"}].
        JSONObject errorResponse = new JSONObject();
        try {
            errorResponse.put("operation", requestAction);
            errorResponse.put("status", requestStatus);
            JSONObject errorCodeJsonObject = new JSONObject();
            errorCodeJsonObject.put("code", errorCode);
            JSONArray errorsJSONArray = new JSONArray();
            errorsJSONArray.put(errorCodeJsonObject);
            errorResponse.put("errors", errorsJSONArray);
            // putOpt leaves out null oids, so those keys are absent and parse back as null
            // getters.
            errorResponse.putOpt("activity_oid", sessionOid);
            errorResponse.putOpt("scheduled_activity_oid", scheduleItemOid);
        }
        catch (JSONException e) {
            // On a JSON failure the method returns null instead of a response, so callers must
            // handle a null result.
            errorResponse = null;
        }
        if (errorResponse != null) {
            return new ReservationResponse(errorResponse);
        }
        else {
            return null;
        }
    }

}
