package com.pelnenix.bearing.client.util.permissions;

import java.util.List;
import java.util.Map;

/**
 * Keeps the pending permission requests of a {@link PermissionManager}: for each request id the delegate
 * to call back, and the permissions last asked for.
 */
public interface TaskStore {

    void addPermissionTask(int localPermissionId, PermissionDelegate delegate, List<String> requestedPermissions);

    boolean hasPermission(int localPermissionId);

    PermissionDelegate get(int localPermissionId);

    /**
     * @return the permissions of the last request that still had to be granted
     */
    List<String> getRequestedPermissions();

    void onPermissionGranted(int localPermissionId);

    void onPermissionPartialGranted(int localPermissionId, Map<String, Integer> grantResults);

    void onPermissionDenied(int localPermissionId);
}
