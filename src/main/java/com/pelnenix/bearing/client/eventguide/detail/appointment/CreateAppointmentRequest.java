/*
 * A parcelable request run through the login request chain. On success it sends a local broadcast
 * for appointment creation that carries the navigation URL in the "source" extra. Failure and
 * cancellation do nothing.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.request.Request;

public class CreateAppointmentRequest extends Request {
    private String navigationUrl;

    public CreateAppointmentRequest(String navigationUrl) {
        super();
        this.navigationUrl = navigationUrl;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: the base request's fields first,
     * then the URL.
     */
    public CreateAppointmentRequest(Parcel in) {
        super.readFromParcel(in);
        navigationUrl = in.readString();
    }

    @Override
    public void onRequestSucceeded() {
        Intent intent = new Intent("com.pelnenix.appointment.create");
        intent.putExtra("source", navigationUrl);

        // LocalBroadcastManager delivers the intent only to receivers registered within this app's
        // process.
        LocalBroadcastManager
                .getInstance(ApplicationDelegate.getContext())
                .sendBroadcast(intent);
    }

    @Override
    public void onRequestFailed() {
        // Do nothing
    }

    @Override
    public void onRequestCancelled() {
        // Do nothing
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(navigationUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this CREATOR to rebuild the request from a parcel, through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<CreateAppointmentRequest> CREATOR
            = new Parcelable.Creator<CreateAppointmentRequest>() {
        public CreateAppointmentRequest createFromParcel(Parcel in) {
            return new CreateAppointmentRequest(in);
        }

        public CreateAppointmentRequest[] newArray(int size) {
            return new CreateAppointmentRequest[size];
        }
    };
}
