package com.pelnenix.bearing.client.util.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user request run through a chain of {@link com.pelnenix.bearing.client.util.requesthandler.RequestHandler}s
 * (login checks, rule checks, the action itself). A handler may ask the user first: the dialog's answer (its button)
 * is kept on the request until the next handler runs. The last handler tells the request how it ended.
 */
public abstract class Request implements Parcelable {

    public static final int NO_DIALOG_RESPONSE = Integer.MIN_VALUE;

    private int dialogResponse = NO_DIALOG_RESPONSE;

    public Request() {
    }

    protected void readFromParcel(Parcel in) {
        dialogResponse = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dialogResponse);
    }

    public void setDialogResponse(int dialogResponse) {
        this.dialogResponse = dialogResponse;
    }

    public int getDialogResponse() {
        return dialogResponse;
    }

    public void clearDialogResponse() {
        dialogResponse = NO_DIALOG_RESPONSE;
    }

    public abstract void onRequestSucceeded();

    public abstract void onRequestFailed();

    public abstract void onRequestCancelled();
}
