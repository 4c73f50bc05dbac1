/*
 * Checks and requests runtime permissions for an activity; hasPermission returns a PackageManager
 * grant constant.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.support.v4.app.FragmentActivity;

public interface PermissionHandler {
    int hasPermission(FragmentActivity activity, String permission);
    void requestPermissions(FragmentActivity activity, String[] permissions, int requestCode);
}
