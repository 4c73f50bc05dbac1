/*
 * Builds and shows an alert dialog with an OK button, using string resource ids for its title and
 * message. The static overloads chain, filling in the default message and then the default header,
 * until the three-argument form builds the dialog and shows it under the tag "alertDialog".
 * build() holds the stored ids until it hands them to the inherited buildDialog.
 */
package com.pelnenix.bearing.net;

import android.support.v4.app.FragmentManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.navigation.access.AccessDialogBuilder;

/**
 * This class presents a commonly required AlertDialog when the device is off-line. However,
 * the title and message details may be changed as needed when using this utility.
 */
public final class OfflineDialogBuilder extends AccessDialogBuilder {

    /**
     * String resource ids, not literal text.
     */
    private int title;
    private int message;

    public OfflineDialogBuilder(int title, int message) {
        // Passes null to the parent constructor; this builder uses only its own title and message
        // fields.
        super(null);
        this.title = title;
        this.message = message;
    }

    public static AlertDialogFragment defaultOfflineAlert(FragmentManager fragmentManager) {
        return offlineAlert(fragmentManager, R.string.universal_device_offline_check_again);
    }

    public static AlertDialogFragment offlineAlert(FragmentManager fragmentManager, int msg) {
        return offlineAlert(fragmentManager, R.string.universal_device_offline_header, msg);
    }
    
    public static AlertDialogFragment offlineAlert(FragmentManager fragmentManager, int title, int msg) {
        AlertDialogFragment offlineAlert = new OfflineDialogBuilder(title, msg).build();
        // Shows the dialog immediately, and returns it so the caller can hold or dismiss it.
        offlineAlert.show(fragmentManager, "alertDialog");
        return offlineAlert;
    }
    
    @Override
    public AlertDialogFragment build() {
        // Passes OK as the button label, and -1 with null for the remaining buildDialog arguments.
        return buildDialog(title, message, R.string.universal_ok, -1, null);
    }

}
