/*
 * Parses a version-check reply, given as a JSON string or a JSONObject, into a status, title,
 * message and download URL, and carries those four strings across a Parcel. Both parsing
 * constructors read "status" first and stop there when it resolves to SUPPORTED, so title, message
 * and download URL are only read for other statuses. getStatus matches the stored string
 * case-insensitively and falls back to SUPPORTED when it is missing or unrecognised.
 */
package com.pelnenix.bearing.client.startup;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class AppVersionCheckerResponse implements Parcelable {
    private static final String TAG = AppVersionCheckerResponse.class.getSimpleName();
    private String status;
    private String title;
    private String message;
    private String downloadUrl;

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other shifts values into the wrong fields.
     */
    protected AppVersionCheckerResponse(Parcel in) {
        status = in.readString();
        title = in.readString();
        message = in.readString();
        downloadUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(downloadUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parse errors are logged, not thrown, and fields read before the failing key stay set: a
     * reply with status "notice" but no "title" keeps the status and leaves title, message and
     * downloadUrl null.
     */
    public AppVersionCheckerResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            status = json.getString("status");
            if (getStatus() == Status.SUPPORTED) return;
            title = json.getString("title");
            message = json.getString("message");
            downloadUrl = json.getString("download_url");
        } catch (JSONException e) {
            CCLogger.error(TAG, "AppVersionCheckerResponse","Error parsing Json", e);
        }
    }

    /**
     * A null object leaves every field null, so getStatus reports SUPPORTED.
     */
    public AppVersionCheckerResponse(JSONObject response) {
        if (response == null) return;
        try {
            status = response.getString("status");
            if (getStatus() == Status.SUPPORTED) return;
            title = response.getString("title");
            message = response.getString("message");
            downloadUrl = response.getString("download_url");
        } catch (JSONException e) {
            CCLogger.error(TAG, "AppVersionCheckerResponse","Error parsing Json", e);
        }
    }

    public enum Status {SUPPORTED, NOTICE, UNSUPPORTED}

    public Status getStatus() {
        if (status == null) return Status.SUPPORTED;
        try {
            // For example "Unsupported" becomes UNSUPPORTED; Locale.ROOT keeps the upper-casing
            // independent of the device language.
            return Status.valueOf(this.status.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            CCLogger.error(TAG, "getStatus", "Unknown status", e);
            return Status.SUPPORTED;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The fallback store URL is written back into the field, so later calls and parceling carry it
     * instead of the empty or "null" value.
     */
    public String getDownloadUrl() {
        //A JSON null value may arrive as the string "null"
        if (TextUtils.isEmpty(downloadUrl) || downloadUrl.equals(JSONObject.NULL.toString())) {
            downloadUrl = "https://play.google.com/store/apps";
        }
        return downloadUrl;
    }



    public static final Parcelable.Creator<AppVersionCheckerResponse> CREATOR
            = new Parcelable.Creator<AppVersionCheckerResponse>() {
        public AppVersionCheckerResponse createFromParcel(Parcel in) {
            return new AppVersionCheckerResponse(in);
        }

        public AppVersionCheckerResponse[] newArray(int size) {
            return new AppVersionCheckerResponse[size];
        }
    };
}
