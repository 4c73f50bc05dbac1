package com.pelnenix.bearing.client.eventguide.dialog;

import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;

/**
 * An alert about access to content (log in, access revoked, no connection), knowing which
 * {@link AccessDialogBuilder.Type} of access problem it reports.
 */
public class AccessDialog extends AlertDialogFragment {

    private AccessDialogBuilder.Type type;

    public static AccessDialog buildDialog(int titleResourceId, int messageResourceId, int positiveResourceId,
                                           int negativeResourceId, DialogOnClickListener listener, boolean cancelable) {
        AccessDialog dialog = new AccessDialog();
        dialog.setArguments(titleResourceId, messageResourceId, positiveResourceId, negativeResourceId);
        dialog.setDelegate(listener);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public void setType(AccessDialogBuilder.Type type) {
        this.type = type;
    }
}
