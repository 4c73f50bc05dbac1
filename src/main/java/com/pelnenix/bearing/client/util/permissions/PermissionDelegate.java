/*
 * Base class for receiving the outcome of a permission request. Subclasses must supply
 * onPermissionGranted. By default, a partial grant is handled the same way as a denial, and the
 * denial path shows a short toast naming the permission group label of each held permission.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.util.CCLogger;

import java.util.Map;

/**
 * Permission delegate for the {@link PermissionManager} that sends
 * a callback on {@link PermissionDelegate#onPermissionGranted()} once
 * the permission is granted.
 */
public abstract class PermissionDelegate {

    private final static String TAG = "PermissionDelegate";
    private Context context;
    private String[] permissions;

    public PermissionDelegate(Context context, String permission){
        this(context, new String[]{permission});
    }

    public PermissionDelegate(Context context, String[] permissions) {
        this.context = context;
        this.permissions = permissions;
    }

    public abstract void onPermissionGranted();

    /**
     * The per-permission grantResults map is ignored here, so a mix of granted and denied
     * permissions gives the same toast as a full denial unless a subclass overrides this.
     */
    public void onPermissionPartialGranted(Map<String, Integer> grantResults) {
        onPermissionDenied();
    }

    public void onPermissionDenied(){

        StringBuilder permissionNames = new StringBuilder();
        // With a null or empty array, the name list stays empty and the denial format string is
        // filled with an empty string; labels A and B would join as "A, B".
        if(permissions != null && permissions.length > 0){
            permissionNames.append(getPermissionName(permissions[0]));
            for(int i = 1; i < permissions.length; i++){
                permissionNames.append(", ").append(getPermissionName(permissions[i]));
            }
        }

        Toast.makeText(context, String.format(context.getString(R.string.universal_permission_denial), permissionNames.toString()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up the permission, then its group, and loads the group's display label. If either name
     * is not found, the error is logged and the empty string is returned.
     */
    private String getPermissionName(String permissionName) {
        String result = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissionName, PackageManager.GET_META_DATA);
            PermissionGroupInfo groupInfo = packageManager.getPermissionGroupInfo(permissionInfo.group, PackageManager.GET_META_DATA);
            result = groupInfo.loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            CCLogger.error(TAG, e.getMessage());
        }
        return result;
    }

}
