/*
 * A step of the request chain that lets the request go further only when AuthenticationHelper
 * reports a logged-in user. Otherwise it opens the login page for the selected event and cancels
 * the request instead of passing it on. Its one field, the dialog type, is parcelled after the
 * base handler's state.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.request.Request;

/**
 * Lets the request go on only for a logged-in user; otherwise sends the user to the login page and cancels it.
 */
public class LoginRequiredRequestHandler extends RequestHandler {

    private String loginRequiredDialogType;

    public LoginRequiredRequestHandler() {
    }

    /**
     * Reads the base handler's state first, matching super.writeToParcel in writeToParcel, then
     * the dialog type.
     */
    private LoginRequiredRequestHandler(Parcel in) {
        readFromParcel(in);
        loginRequiredDialogType = in.readString();
    }

    public void setLoginRequiredDialogType(String loginRequiredDialogType) {
        this.loginRequiredDialogType = loginRequiredDialogType;
    }

    @Override
    public void executeRequest(Request request) {
        if (AuthenticationHelper.isAuthenticated()) {
            // Hands the request on down the chain; later handlers decide how it ends.
            runNextRequestHandler(request);
        } else {
            // The login page is opened even when the request is null; only the cancel callback
            // needs a request.
            AuthenticationHelper.redirectToLoginPage(Event.getSelectedEventOid(), null, true);
            if (request != null) {
                request.onRequestCancelled();
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(loginRequiredDialogType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<LoginRequiredRequestHandler> CREATOR = new Parcelable.Creator<LoginRequiredRequestHandler>() {
        public LoginRequiredRequestHandler createFromParcel(Parcel in) {
            return new LoginRequiredRequestHandler(in);
        }

        public LoginRequiredRequestHandler[] newArray(int size) {
            return new LoginRequiredRequestHandler[size];
        }
    };
}
