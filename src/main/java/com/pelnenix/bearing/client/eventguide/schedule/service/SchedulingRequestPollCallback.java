/*
 * Reschedules a status poll after the poll request itself fails, and inherits the parent
 * callback's handling of poll responses that arrive normally. A 424 response whose hub error
 * message is non-empty is retried on the delays in that message's status_poll_schedule array. Any
 * other error is retried on a fixed local schedule. Each path keeps its own counter in the request
 * context and clears the other's, so switching between the two kinds of error restarts the
 * sequence that was left. Once a schedule runs out, the error is dropped without a further poll.
 */
package com.pelnenix.bearing.client.eventguide.schedule.service;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.schedule.service.model.SessionReservationRequestContextWrapper;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpRequestDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingRequestPollCallback extends SessionReservationCallback
{
    /**
     * With one entry, a non-424 error is retried once: the counter goes from 0 to 1 and the poll
     * waits 8000 ms, and a second error fails the check 1 < 1.
     */
    private static final long[] errorRetryingSchedule = new long[] {8_000L}; //8 seconds

    @Override
    public void onBackgroundError(HttpRequestDetails requestDetails, ErrorHttpResult error)
    {
        JSONObject context = requestDetails.context();
        SessionReservationRequestContextWrapper contextWrapper = new SessionReservationRequestContextWrapper(context);

        String hubErrorMessage = error.error != null ? error.error.getHubErrorMessage() : null;

        //check if 424 as a result of external dependency error
        if (424 == error.statusCode && !TextUtils.isEmpty(hubErrorMessage))
        {
            // A dependency error breaks any run of generic errors, so the generic retry count
            // starts again from zero.
            contextWrapper.setNthErrorRetry(0);
            try
            {
                int nthExternalDependencyRetry = contextWrapper.getNthExternalDependencyRetry();
                // If the message is not valid JSON, the JSONException is swallowed below and no
                // poll is scheduled.
                JSONArray statuspollScheduleJsonArray = new JSONObject(hubErrorMessage).optJSONArray("status_poll_schedule");
                if (statuspollScheduleJsonArray != null && nthExternalDependencyRetry < statuspollScheduleJsonArray.length())
                {
                    contextWrapper.setNthExternalDependencyRetry(nthExternalDependencyRetry + 1);
                    // For a schedule of [1000, 5000], the first 424 waits 1000 ms, the second
                    // waits 5000 ms, and the third schedules nothing. A non-numeric entry falls
                    // back to 0 and polls at once.
                    SessionSchedulingPollingManager.getInstance().schedulePoll(requestDetails.url(), null, contextWrapper.getJsonObject(), statuspollScheduleJsonArray.optInt(nthExternalDependencyRetry, 0));
                }

            }
            catch (JSONException ignored)
            {
            }
        }
        else
        {
            contextWrapper.setNthExternalDependencyRetry(0);

            int nthErrorRetry = contextWrapper.getNthErrorRetry();
            if (nthErrorRetry < getDefaultErrorRetrySchedule().length)
            {
                contextWrapper.setNthErrorRetry(nthErrorRetry + 1);
                // The updated counter goes into the context sent with the next poll, which is how
                // a later failure sees how many retries have already run.
                SessionSchedulingPollingManager.getInstance().schedulePoll(requestDetails.url(), null, contextWrapper.getJsonObject(), getDefaultErrorRetrySchedule()[nthErrorRetry]);
            }
        }
    }

    private long[] getDefaultErrorRetrySchedule()
    {
        return errorRetryingSchedule;
    }
}
