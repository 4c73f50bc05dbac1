/*
 * Checks off the main thread whether a session scheduling request clashes with sessions already
 * scheduled, and passes the request down the chain only when it does not. On a clash it shows the
 * alert from the request and runs the check again through a fresh handler that shares this one's
 * successor. The request therefore moves on once a check reports no conflict. Requests of any
 * other type are failed at once.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.util.CCLogger;

public class SessionRuleCheckRequestHandler extends RequestHandler
{
    public SessionRuleCheckRequestHandler()
    {
        
    }
    
    /**
     * Used by CREATOR; it restores only the successor chain, which is all the state this handler
     * holds.
     */
    public SessionRuleCheckRequestHandler(Parcel in)
    {
        super.readFromParcel(in);
    }
    
    @Override
    public void executeRequest(final Request request)
    {
        if (request instanceof SessionSchedulingRequest)
        {
            final SessionSchedulingRequest scheduledSessionRequest = (SessionSchedulingRequest)request;
            AsyncTask<SessionSchedulingRequest, Void, Boolean> scheduledSessionConflictsTask = new AsyncTask<SessionSchedulingRequest, Void, Boolean>() 
            {
                // Set in doInBackground and read in onPostExecute, which runs after it on the main
                // thread.
                private SessionSchedulingRequest pendingRequest;

                @Override
                protected Boolean doInBackground(SessionSchedulingRequest... sessionSchedulingRequest) 
                {
                    pendingRequest = sessionSchedulingRequest[0];
                    return pendingRequest.scheduledSessionConflictsWithExistingSessions();
                }
                
                @Override
                protected void onPostExecute(Boolean result)
                {
                    if (result)
                    {
                        pendingRequest.displayHubAlertMessageAndOverrideResponse();
                        // The repeated check goes through a new handler that shares this handler's
                        // successor, so a later pass leads to the same next step.
                        SessionRuleCheckRequestHandler rule = new SessionRuleCheckRequestHandler();
                        rule.setSuccessorRequest(SessionRuleCheckRequestHandler.this.successor);
                        rule.executeRequest(pendingRequest);
                    }
                    else
                    {
                        runNextRequestHandler(pendingRequest);
                    }
                }
            };
            scheduledSessionConflictsTask.execute(scheduledSessionRequest);
        }
        else 
        {
            CCLogger.warn(SessionRuleCheckRequestHandler.class, "executeRequest", "expecting to have a session scheduling request to proceed");
            // A null request is only logged, since there is nothing to fail.
            if (request != null )
                request.onRequestFailed();
        }

    }
    
    @Override
    public int describeContents() 
    {
        return 0;
    }

    public static final Parcelable.Creator<SessionRuleCheckRequestHandler> CREATOR = new Parcelable.Creator<SessionRuleCheckRequestHandler>() 
    {
        public SessionRuleCheckRequestHandler createFromParcel(Parcel in) 
        {
            return new SessionRuleCheckRequestHandler(in);
        }

        public SessionRuleCheckRequestHandler[] newArray(int size) 
        {
            return new SessionRuleCheckRequestHandler[size];
        }
        
    };
}
