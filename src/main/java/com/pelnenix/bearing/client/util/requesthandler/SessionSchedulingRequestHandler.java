/*
 * Final step for a session scheduling request: it registers or unregisters the session, as chosen
 * by isIntendingToRegister. With the "session_capacity" feature on, the work runs in a
 * SessionRegistrationTask or SessionUnregistrationTask on the shared AsyncTask thread pool.
 * Otherwise Session.toggleScheduleSingleAsync flips the schedule entry at once. It never calls
 * runNextRequestHandler, so the chain ends here.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionRegistrationTask;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionUnregistrationTask;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;

public class SessionSchedulingRequestHandler extends RequestHandler
{
    public SessionSchedulingRequestHandler() 
    {
        
    }
    
    /**
     * Private, so instances come from a Parcel only through CREATOR; it restores the successor
     * chain written by writeToParcel.
     */
    private SessionSchedulingRequestHandler(Parcel in)
    {
        readFromParcel(in);
    }
    
    /**
     * Executes a scheduled session request
     */
    @Override
    public void executeRequest(final Request request)
    {
        // Requests of other types, including null, are left untouched and get no callback from
        // this handler.
        if (request instanceof SessionSchedulingRequest)
        {
            final SessionSchedulingRequest scheduledSessionRequest = (SessionSchedulingRequest)request;
                    
            // Without the feature the schedule is toggled at once, and the request gets no success
            // or failure call from this handler.
            if(ApplicationSettings.isFeatureEnabled("session_capacity"))
            {
                if (scheduledSessionRequest.isIntendingToRegister())
                {
                    new SessionRegistrationTask(scheduledSessionRequest).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    new SessionUnregistrationTask(scheduledSessionRequest).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
            else
            {
                //eagerly toggle
                Session.toggleScheduleSingleAsync(scheduledSessionRequest.getSession(), scheduledSessionRequest.isIntendingToRegister(), null);
            }
        }
    }
    
    /**
     * Returns 0
     */
    @Override
    public int describeContents() 
    {
        return 0;
    }
    
    /**
     * Parcelable implementation of the SessionSchedulingRequestHandler
     */
    public static final Parcelable.Creator<SessionSchedulingRequestHandler> CREATOR = new Parcelable.Creator<SessionSchedulingRequestHandler>()
    {
        public SessionSchedulingRequestHandler createFromParcel(Parcel in) 
        {
            return new SessionSchedulingRequestHandler(in);
        }

        public SessionSchedulingRequestHandler[] newArray(int size) 
        {
            return new SessionSchedulingRequestHandler[size];
        }
        
    };
}
