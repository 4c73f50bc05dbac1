/*
 * Reports connectivity through the application-wide Context's ConnectivityManager in two ways.
 * isNetworkAvailable checks whether the Wi-Fi or mobile network type is connected, and isOnline
 * checks the active network. availableConnection reads both types and prefers Wi-Fi over mobile.
 */
package com.pelnenix.bearing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

public class NetworkAvailabilityCheck {

    private enum Connection {
        WIFI,
        MOBILE,
        NONE
    }

    /**
     * True when either a Wi-Fi or a mobile network is connected.
     */
    public static boolean isNetworkAvailable() {
        Connection connection = availableConnection(ApplicationDelegate.getContext());
        return connection != Connection.NONE;
    }

    /**
     * Looks only at the active network; null active network info means offline.
     */
    public static boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True only when Wi-Fi network info exists and is connected; a missing entry counts as not
     * connected.
     */
    public static boolean wifiEnabled(ConnectivityManager connectivityManager) {
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && info.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Same test as wifiEnabled, for the mobile network type.
     */
    public static boolean mobileEnabled(ConnectivityManager connectivityManager) {
        NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null && info.isConnected()) {
            return true;
        }
        return false;
    }

    private static Connection availableConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiEnabled = wifiEnabled(connectivityManager);
        boolean mobileEnabled = mobileEnabled(connectivityManager);
        // Both flags are computed first; when both are connected, WIFI wins.
        if (wifiEnabled) {
            return Connection.WIFI;
        } else if (mobileEnabled) {
            return Connection.MOBILE;
        }
        return Connection.NONE;
    }

}
