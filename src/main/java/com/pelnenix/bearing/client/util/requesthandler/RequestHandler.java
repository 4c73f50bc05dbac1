package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.request.Request;

public abstract class RequestHandler implements Parcelable
{
    protected RequestHandler successorReqeust;
    
    public abstract void executeRequest(Request request);
    
    public void setSuccessorRequest(RequestHandler request)
    {
        successorReqeust = request;
    }
    
    protected void readFromParcel(Parcel parcel) 
    {
        boolean hasNext = parcel.readByte() != 0 ? true : false;
        if (hasNext)
        {
            Class<? extends RequestHandler> subClass = (Class<? extends RequestHandler>)parcel.readSerializable();
            successorReqeust = (RequestHandler) parcel.readParcelable(subClass.getClassLoader());
        }
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) 
    {
        dest.writeByte((byte) (successorReqeust != null ? 1 : 0));
        if (successorReqeust != null)
        {
            Class<? extends RequestHandler> subClass = successorReqeust.getClass();
            dest.writeSerializable(subClass);
            dest.writeParcelable(successorReqeust, flags);
        }
    }
    
    /**
     * Executes the next RequestHandler's executeRequest
     */
    protected void runNextRequestHandler(Request request) 
    {
        if (successorReqeust != null)
        {
            if (request != null)
                request.clearDialogResponse();
            successorReqeust.executeRequest(request);
        }
        else 
        {
             request.onRequestSucceeded();
        }
    }
}
