/*
 * Static helpers that build AlertDialogs from string resource ids and show them at once. The named
 * helpers fix the title, message and button strings for invalid-URL and connectivity notices and
 * route through showSingleButtonDialog. showSingleButtonDialogWithoutTitle instead takes a click
 * listener, applies a custom message style and can only be closed with its button.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.Window;

import com.pelnenix.bearing.R;

public class SimpleAlertDialogBuilder {
    public static void showInvalidURLDialog(Context context) {
        showSingleButtonDialog(
            context,
            R.string.universal_invalid_url_dialog_title,
            R.string.universal_invalid_url_dialog_message,
            R.string.universal_ok
        );
    }

    public static void showCheckConnectivityDialog(Context context) {
        showSingleButtonDialog(
            context,
            R.string.universal_connection_failure,
            R.string.universal_check_connectivity,
            R.string.universal_ok
        );
    }

    public static void showCheckConnectivityDialogForCommenting(Context context) {
        showSingleButtonDialog(
                context,
                R.string.universal_connection_failure,
                R.string.no_connectivity_message_when_commenting,
                R.string.universal_ok
        );
    }

    public static void showCheckConnectivityForAuthDialog(Context context) {
        showSingleButtonDialog(
                context,
                R.string.universal_connection_failure,
                R.string.universal_device_offline_check_again,
                R.string.universal_ok
        );
    }

    /**
     * Passing a null listener means the positive button only closes the dialog, with no further
     * action.
     */
    public static void showSingleButtonDialog(Context context, int dialogTitleResId, int dialogMessageResId, int dialogBtnTitleResId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(dialogTitleResId)
                .setMessage(dialogMessageResId)
                .setPositiveButton(dialogBtnTitleResId, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showSingleButtonDialogWithoutTitle(Context context, int dialogMessageResId, int dialogBtnTitleResId, DialogInterface.OnClickListener onDialogButtonClick) {
        // Create the dialog message with the correct formatting
        ContextThemeWrapper dialogContextThemeWrapper = new ContextThemeWrapper(context, R.style.CustomSimpleDialogMessage);
        // Building from the ContextThemeWrapper applies the CustomSimpleDialogMessage style to
        // this dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContextThemeWrapper)
                .setMessage(dialogMessageResId)
                .setPositiveButton(dialogBtnTitleResId, onDialogButtonClick);

        AlertDialog dialog = builder.create();

        // Remove the title from the dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set dialog to be uncancelable, requiring them to click on the buttons
        dialog.setCancelable(false);

        // The title removal and the non-cancelable setting are both applied before show(), so the
        // dialog first appears already configured.
        dialog.show();
    }
}
