package com.pelnenix.bearing.client.eventguide.map;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;

/**
 * This class handles the logic that allows consistent initialization across the app of a <code>GoogleMap</code>.
 */
public class GoogleMapInitializer {

    /**
     * Fixed at construction. It decides whether gestures are enabled.
     */
    private final boolean isFullScreen;

    /**
     * Use this constructor to explicitly make clear that we're initializing the map for full screen.
     */
    public GoogleMapInitializer(boolean isFullScreen) {
        this.isFullScreen = isFullScreen;
    }

    /**
     * Use this method to initialize a <code>GoogleMap</code> instance. Does nothing if the map is null.
     *
     * @param map The <code>GoogleMap</code> to initialize.
     */
    public void init(GoogleMap map) {
        if (map == null) {
            return;
        }

        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        // Gestures follow the full-screen flag, so an embedded map cannot be panned or zoomed.
        map.getUiSettings().setAllGesturesEnabled(isFullScreen);
    }

    /**
     * This method test's if google play is available and dispalys a dialog if needed.
     */
    public boolean checkAndShowPlayServicesDialog(FragmentActivity activity,
                                                  DialogInterface.OnCancelListener onCancelListener) {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);

        // On any code other than SUCCESS, the Play Services error dialog is shown with request
        // code 0 and false is returned. Callers should not use the map then.
        if (ConnectionResult.SUCCESS != result) {
            Dialog dialog;

            dialog = GooglePlayServicesUtil.getErrorDialog(result, activity, 0, onCancelListener);
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * This method test's if google play is available without displaying a dialog.
     */
    public boolean playServicesAvailable(Context context) {

        // The same check as above, but it never shows UI, for callers that only need to branch.
        return (ConnectionResult.SUCCESS == GooglePlayServicesUtil.isGooglePlayServicesAvailable(context));
    }
}
