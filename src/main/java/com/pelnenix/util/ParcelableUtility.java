/*
 * Round-trips a Parcelable through a pooled Parcel: toByteArray has the object write itself and
 * marshals the parcel to bytes, and toParcelable unmarshals bytes and lets the Creator read the
 * object back.
 */
package com.pelnenix.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Flattens a Parcelable to bytes (e.g. for an Intent extra that other processes carry) and back.
 */
public class ParcelableUtility {

    public static byte[] toByteArray(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            // The bytes are copied out before the finally block recycles the parcel back to the
            // pool.
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public static <T> T toParcelable(byte[] bytes, Parcelable.Creator<T> creator) {
        if (bytes == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // Unmarshalling leaves the read position at the end of the data, so it is rewound to 0
            // before the creator starts reading.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
