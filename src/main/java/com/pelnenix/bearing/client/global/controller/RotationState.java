package com.pelnenix.bearing.client.global.controller;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The orientation an activity is shown in, kept in its saved state across recreation.
 */
public class RotationState implements Parcelable {

    private int orientation;

    public RotationState(Configuration configuration) {
        orientation = configuration.orientation;
    }

    protected RotationState(Parcel in) {
        orientation = in.readInt();
    }

    /**
     * Called on the state restored from the parcel, with the configuration the activity is recreated in.
     */
    public void onCreateFromParcel(Configuration configuration) {
        orientation = configuration.orientation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(orientation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RotationState> CREATOR = new Creator<RotationState>() {
        @Override
        public RotationState createFromParcel(Parcel source) {
            return new RotationState(source);
        }

        @Override
        public RotationState[] newArray(int size) {
            return new RotationState[size];
        }
    };
}
