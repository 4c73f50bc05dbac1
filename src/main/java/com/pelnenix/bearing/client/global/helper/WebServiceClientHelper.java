/*
 * A lazily created singleton that supplies strings identifying the client for web requests: a
 * device id taken from the analytics metric id, the Android release read when the instance is
 * built, and a user-agent made from them.
 */
package com.pelnenix.bearing.client.global.helper;

import android.os.Build;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.ErrorTracker;

public class WebServiceClientHelper
{
    public volatile static WebServiceClientHelper _instance;

    public String _deviceSoftwareVersion = Build.VERSION.RELEASE;

    private WebServiceClientHelper()
    {
    }

    public static WebServiceClientHelper getInstance()
    {
        // Creation happens inside the class lock, and _instance is volatile, so threads reading it
        // see a fully built object.
        synchronized (WebServiceClientHelper.class)
        {
            if (_instance == null)
            {
                _instance = new WebServiceClientHelper();
            }
        }
        return _instance;
    }

    public String getDeviceUdid()
    {
        return AnalyticsEngine.getMetricId();
    }


    public String getDeviceSoftwareVersion()
    {
        return _deviceSoftwareVersion;
    }

    public String userAgent()
    {
        // Parts are joined with slashes in a fixed order: the app name, the build version from
        // ErrorTracker, the word "Android", then the OS release.
        return "PelneNix" + "/" + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext()) +
                "/" + "Android" + "/" + getDeviceSoftwareVersion();
    }
}
