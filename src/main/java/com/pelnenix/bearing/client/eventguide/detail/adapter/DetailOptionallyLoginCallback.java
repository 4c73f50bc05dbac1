package com.pelnenix.bearing.client.eventguide.detail.adapter;

import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;

/**
 * Told when the user goes on without logging in from the optional login dialog of a detail page (its arguments
 * hold the "optionalLoginDialogType" asked for).
 */
public interface DetailOptionallyLoginCallback {

    void onOptionalLoginIgnored(AlertDialogFragment dialogFragment);
}
