/*
 * Passes each call straight to the support library: checkSelfPermission returns PERMISSION_GRANTED
 * or PERMISSION_DENIED, and requestPermissions shows the system prompt, whose answer arrives in
 * the activity's callback under requestCode.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

public class PermissionHandlerImpl implements PermissionHandler {
    @Override
    public int hasPermission(FragmentActivity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission);
    }

    @Override
    public void requestPermissions(FragmentActivity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
