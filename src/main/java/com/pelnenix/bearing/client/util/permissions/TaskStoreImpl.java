/*
 * Holds, in memory, one delegate per request id in a SparseArray and a copy of the permissions of
 * the most recent request. addPermissionTask stores both. Each of the three result methods takes
 * the delegate for its id out before calling it, so a delegate hears at most one result, and a
 * second result for the same id does nothing.
 */
package com.pelnenix.bearing.client.util.permissions;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link TaskStore} in memory. A request's delegate is called back once, then forgotten.
 */
public class TaskStoreImpl implements TaskStore {

    private final SparseArray<PermissionDelegate> delegates = new SparseArray<>();
    private List<String> requestedPermissions = new ArrayList<>();

    @Override
    public void addPermissionTask(int localPermissionId, PermissionDelegate delegate, List<String> requestedPermissions) {
        delegates.put(localPermissionId, delegate);
        // Copied, so later changes to the caller's list don't reach the store. Each call replaces
        // the list, so with two requests pending only the second one's permissions are kept.
        this.requestedPermissions = new ArrayList<>(requestedPermissions);
    }

    @Override
    public boolean hasPermission(int localPermissionId) {
        // Uses indexOfKey rather than get, so an id stored with a null delegate still counts.
        return delegates.indexOfKey(localPermissionId) >= 0;
    }

    @Override
    public PermissionDelegate get(int localPermissionId) {
        return delegates.get(localPermissionId);
    }

    @Override
    public List<String> getRequestedPermissions() {
        return requestedPermissions;
    }

    @Override
    public void onPermissionGranted(int localPermissionId) {
        PermissionDelegate delegate = remove(localPermissionId);
        if (delegate != null) {
            delegate.onPermissionGranted();
        }
    }

    @Override
    public void onPermissionPartialGranted(int localPermissionId, Map<String, Integer> grantResults) {
        PermissionDelegate delegate = remove(localPermissionId);
        if (delegate != null) {
            delegate.onPermissionPartialGranted(grantResults);
        }
    }

    @Override
    public void onPermissionDenied(int localPermissionId) {
        PermissionDelegate delegate = remove(localPermissionId);
        if (delegate != null) {
            delegate.onPermissionDenied();
        }
    }

    /**
     * The delegate is removed before it is called, so a callback that starts a new request under
     * the same id keeps its new delegate.
     */
    private PermissionDelegate remove(int localPermissionId) {
        PermissionDelegate delegate = delegates.get(localPermissionId);
        delegates.remove(localPermissionId);
        return delegate;
    }
}
