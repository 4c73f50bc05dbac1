/*
 * Base of a chain of request handlers: each subclass runs its step in executeRequest and calls
 * runNextRequestHandler to pass the request on. The whole successor chain can be flattened into a
 * Parcel and rebuilt.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.request.Request;

public abstract class RequestHandler implements Parcelable
{
    protected RequestHandler successor;
    
    public abstract void executeRequest(Request request);
    
    public void setSuccessorRequest(RequestHandler handler)
    {
        successor = handler;
    }
    
    /**
     * Must read in the same order writeToParcel writes: flag byte, successor class, then the
     * successor, whose own constructor reads the rest of the chain.
     */
    protected void readFromParcel(Parcel parcel) 
    {
        boolean hasNext = parcel.readByte() != 0 ? true : false;
        if (hasNext)
        {
            Class<? extends RequestHandler> subClass = (Class<? extends RequestHandler>)parcel.readSerializable();
            successor = parcel.readParcelable(subClass.getClassLoader());
        }
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) 
    {
        dest.writeByte((byte) (successor != null ? 1 : 0));
        if (successor != null)
        {
            // The concrete class is written first so that its class loader can be used to read the
            // successor back.
            Class<? extends RequestHandler> subClass = successor.getClass();
            dest.writeSerializable(subClass);
            dest.writeParcelable(successor, flags);
        }
    }
    
    /**
     * Executes the next RequestHandler's executeRequest
     */
    protected void runNextRequestHandler(Request request) 
    {
        if (successor != null)
        {
            // Any dialog response left by this step is cleared before the successor runs.
            if (request != null)
                request.clearDialogResponse();
            successor.executeRequest(request);
        }
        else 
        {
             request.onRequestSucceeded();
        }
    }
}
