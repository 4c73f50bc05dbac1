package com.pelnenix.bearing.client.util.permissions;

/**
 * A screen that asks for run-time permissions through its {@link PermissionManager}; it hands the
 * permission results on to that manager.
 */
public interface ManagedPermissionActivity {
    PermissionManager getPermissionManager();
}
