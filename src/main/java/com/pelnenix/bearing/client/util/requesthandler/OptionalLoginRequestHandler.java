package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.util.request.Request;

/**
 * Lets the request go on with or without an account. A user who is not logged in goes on without syncing: the app
 * setting named by the check key records that choice (it is cleared on log out).
 */
public class OptionalLoginRequestHandler extends RequestHandler {

    private String appSettingCheckKey;

    public OptionalLoginRequestHandler() {
    }

    private OptionalLoginRequestHandler(Parcel in) {
        readFromParcel(in);
        appSettingCheckKey = in.readString();
    }

    public void setAppSettingCheckKey(String appSettingCheckKey) {
        this.appSettingCheckKey = appSettingCheckKey;
    }

    @Override
    public void executeRequest(Request request) {
        if (!AuthenticationHelper.isAuthenticated() && appSettingCheckKey != null
                && !AppSetting.settingEnabledForKey(appSettingCheckKey)) {
            AppSetting.saveSettingValueForName(String.valueOf(true), appSettingCheckKey);
        }
        runNextRequestHandler(request);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(appSettingCheckKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<OptionalLoginRequestHandler> CREATOR = new Parcelable.Creator<OptionalLoginRequestHandler>() {
        public OptionalLoginRequestHandler createFromParcel(Parcel in) {
            return new OptionalLoginRequestHandler(in);
        }

        public OptionalLoginRequestHandler[] newArray(int size) {
            return new OptionalLoginRequestHandler[size];
        }
    };
}
