/*
 * Holds an nx url and, as a Parcelable, can be passed along until run opens it as the base
 * activity.
 */
package com.pelnenix.bearing.client.notifications.push;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * What is left to do for a push notification once the user has logged in: open its nx url.
 */
public class PushNotificationPostAction implements Parcelable {
    private final String nxUrl;

    public PushNotificationPostAction(String nxUrl) {
        this.nxUrl = nxUrl;
    }

    /**
     * Reads the one string that writeToParcel writes, so the two must stay in the same order.
     */
    protected PushNotificationPostAction(Parcel in) {
        nxUrl = in.readString();
    }

    public void run(Activity activity) {
        // A null or empty url does nothing.
        if (!TextUtils.isEmpty(nxUrl)) {
            activity.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(activity, nxUrl));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nxUrl);
    }

    /**
     * Rebuilds actions through the Parcel constructor.
     */
    public static final Creator<PushNotificationPostAction> CREATOR = new Creator<PushNotificationPostAction>() {
        @Override
        public PushNotificationPostAction createFromParcel(Parcel in) {
            return new PushNotificationPostAction(in);
        }

        @Override
        public PushNotificationPostAction[] newArray(int size) {
            return new PushNotificationPostAction[size];
        }
    };
}
