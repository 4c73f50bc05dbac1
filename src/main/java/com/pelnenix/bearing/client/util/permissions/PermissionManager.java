package com.pelnenix.bearing.client.util.permissions;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.PermissionExplanationDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for handling requests for the Android 6.0 runtime permissions system.
 *
 * The default way to use this class is through
 * {@link PermissionManager#requestPermission(int, String, PermissionDelegate)} and
 * {@link PermissionManager#requestPermissions(int, String[], PermissionDelegate, String)}.
 *
 * In order to handle the permission request, a {@link PermissionDelegate} implementation must be provided.
 * Once the permission is granted (or is already granted), the
 * {@link PermissionDelegate#onPermissionGranted()} callback will be executed.
 *
 * In order to keep track of permissions, the request() methods requires a unique int parameter identifying
 * the permission/permissions request.
 *
 * If the permission is denied by the user, the default behavior is for {@link PermissionDelegate#onPermissionDenied()}
 * to show a toast explaining that one of the required permissions had been denied.
 */
public class PermissionManager {

    /**
     * Used for permission checks and requests, and for the fragment manager that shows the
     * rationale dialog.
     */
    private FragmentActivity activity;

    private TaskStore taskStore;
    private PermissionHandler permissionHandler;

    public PermissionManager(FragmentActivity fragmentActivity) {
        activity = fragmentActivity;
        taskStore = new TaskStoreImpl();
        permissionHandler = new PermissionHandlerImpl();
    }

    /**
     * Request run-time permission for a specific feature, executing {@link PermissionDelegate#onPermissionGranted()}
     * when granted, or {@link PermissionDelegate#onPermissionDenied()} when not granted. In cases when the user
     * should be shown a more detailed explanation as to why the permission is needed the
     * {@link PermissionManager#requestPermission(int, String, PermissionDelegate, String)}
     * method should be called instead.
     *
     * @param localPermissionId a local identifier for the permission checked. It should be unique
     *                          for the screen or activity. eg.localCameraPermission = 1
     * @param requestedPermission the identifier of the permission to request. eg.Manifest.permission.CAMERA
     * @param permissionDelegate the delegate implementing PermissionDelegate
     */
    public void requestPermission(int localPermissionId, String requestedPermission, PermissionDelegate permissionDelegate) {
        requestPermission(localPermissionId, requestedPermission, permissionDelegate, null);
    }

    /**
     * Request run-time permission for a specific feature, executing {@link PermissionDelegate#onPermissionGranted()}
     * when granted, or {@link PermissionDelegate#onPermissionDenied()} when not granted.
     * The rationale String is the explanation that is shown to the user when requesting the permission.
     * If the rationale is null, then no pre-request explanation is shown to the user.
     *
     * @param localPermissionId a local identifier for the permission checked. It should be unique
     *                          for the screen or activity. eg.localCameraPermission = 1
     * @param requestedPermission the identifier of the permission to request. eg.Manifest.permission.CAMERA
     * @param permissionDelegate the delegate implementing PermissionDelegate
     * @param rationale the String explaining why the permission is needed
     */
    public void requestPermission(int localPermissionId, String requestedPermission, PermissionDelegate permissionDelegate, String rationale) {
        requestPermissions(localPermissionId, new String[]{requestedPermission}, permissionDelegate, rationale);
    }

    /**
     * Request run-time permissions for a specific feature, executing {@link PermissionDelegate#onPermissionGranted()}
     * when granted, or {@link PermissionDelegate#onPermissionDenied()} when not granted. The rationale String is the
     * explanation that is shown to the user when requesting the permission. If the rationale is null,
     * then no pre-request explanation is shown to the user.
     *
     * @param localPermissionId a local identifier for the permissions checked. It should be unique
     *                          for the screen or activity. eg.localCameraPermission = 1
     * @param requestedPermissions String array with the identifier of the permissions to request.
     *                             eg.Manifest.permission.CAMERA,
     *                             Manifest.permission.WRITE_EXTERNAL_STORAGE
     * @param permissionDelegate the delegate implementing PermissionDelegate
     * @param rationale the String explaining why the permission is needed
     */
    public void requestPermissions(final int localPermissionId, final String[] requestedPermissions, final PermissionDelegate permissionDelegate, String rationale) {
        // Only permissions not yet granted are kept, so the rationale and system request cover
        // just the missing ones.
        final List<String> permissionsList = new ArrayList<>();
        final FragmentActivity fragmentActivity = activity;

        for (String permission : requestedPermissions) {
            if (permissionHandler.hasPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
            }
        }

        // The delegate is stored under the id before any request goes out, even when nothing is
        // missing. The result callback and the already-granted branch both look it up by this id.
        taskStore.addPermissionTask(localPermissionId, permissionDelegate, permissionsList);

        if (permissionsList.size() > 0) {
            // A null or empty rationale skips the dialog and asks the system directly.
            if (!TextUtils.isEmpty(rationale)) {
                AlertDialogFragment.DialogOnClickListener listener = new AlertDialogFragment.DialogOnClickListener() {
                    @Override
                    public void doPositiveClick(AlertDialogFragment dialogFragment) {
                        // The system request is made only from the dialog's positive button.
                        permissionHandler.requestPermissions(fragmentActivity, permissionsList.toArray(new String[permissionsList.size()]), localPermissionId);
                    }
                };
                PermissionExplanationDialog fragment = PermissionExplanationDialog
                        .buildPermissionDialog(rationale, fragmentActivity.getString(R.string.universal_continue), listener, true);

                // If no dialog is built, nothing is requested and no delegate callback runs.
                if (fragment != null) {
                    // The tag includes the id, so dialogs for different ids get distinct tags.
                    fragment.show(activity.getSupportFragmentManager(), getClass().getName() + localPermissionId);
                }
            } else {
                permissionHandler.requestPermissions(fragmentActivity, permissionsList.toArray(new String[permissionsList.size()]), localPermissionId);
            }
        } else if (taskStore.hasPermission(localPermissionId)) {
            taskStore.get(localPermissionId).onPermissionGranted();
        }
    }

    /**
     * Callback for the result from requesting permissions. This must be called from the Activity's
     * onRequestPermissionResult permission request callback method.
     *
     * If the result for all the permissions requested is granted, the onPermissionGranted callback method of the
     * permissionDelegate is called. If the result for all the permissions is denied, the {@link PermissionDelegate#onPermissionDenied()}
     * callback method is called. Otherwise, if some but not all of the permissions requested were granted,
     * the onPermissionPartialGranted method is called. Requested permissions missing from the results are
     * checked against the current permission state. If the permission was not previously requested, it is ignored.
     * @param requestCode   The request code passed when requesting the permissions.
     * @param permissions   The requested permissions.
     * @param grantResults  The grant results for the corresponding permissions
     *                      which is either {@link android.content.pm.PackageManager#PERMISSION_GRANTED}
     *                      or {@link android.content.pm.PackageManager#PERMISSION_DENIED}.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {

        // Request codes not registered here, or registered without a delegate, are ignored.
        if (!taskStore.hasPermission(requestCode) || taskStore.get(requestCode) == null) {
            return;
        }

        // Handler() binds to the calling thread's looper. Delegates therefore run on a later pass
        // of the looper, not inside this call.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Map<String, Integer> results = new HashMap<>();
                // An interrupted request can deliver empty arrays. In that case every requested
                // permission falls back to its current state below.
                if(grantResults.length > 0){
                    for (int i = 0; i < grantResults.length; i++) {
                        results.put(permissions[i], grantResults[i]);
                    }
                }
                boolean isAllPermissionDenied = true;
                boolean isAllPermissionGranted = true;

                for (String permissionRequested : taskStore.getRequestedPermissions()) {
                    if (!results.containsKey(permissionRequested)) {
                        // Permissions absent from the results are checked against the current
                        // grant state.
                        results.put(permissionRequested, permissionHandler.hasPermission(activity, permissionRequested));
                    }

                    // Both flags start true. An empty requested list leaves them both true, so it
                    // is treated as fully granted.
                    if (results.get(permissionRequested) != PackageManager.PERMISSION_GRANTED) {
                        isAllPermissionGranted = false;
                    } else {
                        isAllPermissionDenied = false;
                    }
                }

                if (isAllPermissionGranted) {
                    taskStore.onPermissionGranted(requestCode);
                } else if (!isAllPermissionGranted && !isAllPermissionDenied) {
                    taskStore.onPermissionPartialGranted(requestCode, results);
                } else {
                    taskStore.onPermissionDenied(requestCode);
                }
            }
        });
    }
}
