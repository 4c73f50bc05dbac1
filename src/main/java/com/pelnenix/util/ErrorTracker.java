/*
 * Reads the app's version name and code from the PackageManager and wraps them in a long toast.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

public class ErrorTracker {

    /** The app's build version ("versionName (versionCode)") from its package bundle. */
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            CCLogger.warn(ErrorTracker.class, "loadBuildVersionFromBundle", e.getMessage());
            // This fallback is used when the package manager does not know the app's own package,
            // and the toast then reads "Build unknown".
            return "unknown";
        }
    }

    public static Toast getBuildVersionToast(Context context) {
        // The toast is only created here; the caller has to call show() on it.
        return Toast.makeText(context, "Build " + loadBuildVersionFromBundle(context), Toast.LENGTH_LONG);
    }
}
