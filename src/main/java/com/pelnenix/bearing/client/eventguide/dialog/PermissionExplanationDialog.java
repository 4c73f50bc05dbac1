package com.pelnenix.bearing.client.eventguide.dialog;

/**
 * Explains to the user why the app is about to ask for a permission; its button goes on to the request.
 */
public class PermissionExplanationDialog extends AlertDialogFragment {

    public static PermissionExplanationDialog buildPermissionDialog(String rationale, String positive,
                                                                    DialogOnClickListener listener, boolean cancelable) {
        PermissionExplanationDialog dialog = new PermissionExplanationDialog();
        dialog.setArguments(null, rationale, positive, null);
        dialog.setDelegate(listener);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
