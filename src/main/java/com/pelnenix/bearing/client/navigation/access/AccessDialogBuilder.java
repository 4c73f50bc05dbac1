/*
 * Builds the app's access-related alert dialogs, such as a login prompt, a revoked-access notice
 * or a network failure, from a dialog Type. Subclasses implement build(), take the click listener
 * stored on the base class through getOnClickDelegate(), and pass it with a Type to the static
 * buildDialog, which maps each Type to fixed string resources. The listener is the only shared
 * state and is set either by the listener constructor or later through setOnClickDelegate, so it
 * must be in place before build() runs or the dialog gets a null delegate.
 */
package com.pelnenix.bearing.client.navigation.access;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.dialog.AccessDialog;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.AppSetting;

public abstract class AccessDialogBuilder {

    // ==================================
    // PRIVATE MEMBER VARIABLES
    // ==================================

    private AlertDialogFragment.DialogOnClickListener listener;

    // ==================================
    // PUBLIC METHODS
    // ==================================

    public AccessDialogBuilder(AlertDialogFragment.DialogOnClickListener iListener) {
        // A null listener is skipped, so the field keeps its default null rather than being
        // assigned.
        if(iListener != null) {
            setOnClickDelegate(iListener);
        }
    }

    /**
     * Package-private no-argument constructor used by Login and Simple; the listener stays null
     * until setOnClickDelegate is called.
     */
    AccessDialogBuilder() {

    }

    public abstract AlertDialogFragment build();

    /**
     * Creates a plain AlertDialogFragment from raw resource ids, setting the delegate before the
     * arguments; unlike the static overload it attaches no Type.
     */
    protected AlertDialogFragment buildDialog(int titleResourceId, int messageResourceId, int positiveResourceId, int negativeResourceId, AlertDialogFragment.DialogOnClickListener listener)
    {
        AlertDialogFragment dialog = AlertDialogFragment.newInstance();

        dialog.setDelegate(listener);
        dialog.setArguments(titleResourceId, messageResourceId, positiveResourceId, negativeResourceId);

        return dialog;
    }

    /**
     * Each Type constant has its own case, and each case picks the title, message, positive and
     * negative resources plus a final flag. A null iType makes the switch throw
     * NullPointerException.
     */
    protected static AccessDialog buildDialog(Type iType, AlertDialogFragment.DialogOnClickListener iListener)
    {
        AccessDialog dialog = null;
        switch (iType) {
            case LOGIN:
                dialog = AccessDialog.buildDialog(R.string.universal_must_be_logged_in, R.string.universal_log_in_to_continue, R.string.universal_login_action, R.string.universal_close, iListener, true);
                break;
            case LOGIN_TO_SYNC:
                dialog = AccessDialog.buildDialog(R.string.optional_login_dialog_title, R.string.optional_login_dialog_body, R.string.universal_login_action, R.string.universal_continue, iListener, true);
                break;
            case ACCESS_REVOKED_RESTRICTED_ACCESS:
                // Single-button case: -1 is passed in place of a negative string resource.
                dialog = AccessDialog.buildDialog(R.string.restricted_access_dialog_title, R.string.access_removed_contact_planner_dialog_message, R.string.universal_close, -1, iListener, true);
                break;
            case ACCESS_REVOKED:
                // The two update notices (ACCESS_REVOKED and ACCESS_REVOKED_PREVIEW) pass false as
                // the last argument; every other case passes true.
                dialog = AccessDialog.buildDialog(R.string.notify_user_update_title, R.string.notify_user_update_for_published_event, R.string.universal_continue, -1, iListener, false);
                break;
            case ACCESS_REVOKED_PREVIEW:
                dialog = AccessDialog.buildDialog(R.string.notify_user_update_title, R.string.notify_user_update_for_preview_event, R.string.universal_continue, -1, iListener, false);
                break;
            case NETWORK_CONNECTION_FAILURE:
                dialog = AccessDialog.buildDialog(R.string.universal_connection_failure, R.string.universal_check_connectivity, R.string.universal_ok, -1, iListener, true);
                break;
        }

        // The Type is recorded on the dialog so its handler can tell which prompt was answered;
        // the null check covers a null result from AccessDialog.buildDialog.
        if(dialog != null)
            dialog.setType(iType);

        return dialog;
    }

    // ==================================
    // Static Classes
    // ==================================

    public static class Login extends AccessDialogBuilder {

        public Login() {
        }

        @Override
        public AlertDialogFragment build() {
            AlertDialogFragment.DialogOnClickListener listener = getOnClickDelegate();
            return buildDialog(Type.LOGIN, listener);
        }
    }

    /**
     * Shows the optional login-to-sync prompt at most once per settings key: the key is set to
     * true before the first dialog is returned, so every later build() returns null and callers
     * must handle that.
     */
    @Deprecated
    public static class LoginToSync extends AccessDialogBuilder {

        // ==================================
        // PRIVATE MEMBER VARIABLES
        // ==================================

        private String syncKey;

        // ==================================
        // PUBLIC METHODS
        // ==================================

        public LoginToSync(String iSavedKey, String iPushDeclinedKey, AlertDialogFragment.DialogOnClickListener listener) {
            super(listener);
            syncKey = iSavedKey;
        }

        @Override
        public AlertDialogFragment build() {
           // The check and the write happen before the dialog is built, so the prompt is marked as
           // seen even if it is never displayed.
           if (!AppSetting.settingEnabledForKey(syncKey)) {
               AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), syncKey);
               AlertDialogFragment.DialogOnClickListener listener = getOnClickDelegate();
               return buildDialog(Type.LOGIN_TO_SYNC, listener);
           }
            return null;
        }
    }

    /**
     * Generic builder that shows whichever Type it was constructed with, using the delegate set
     * through setOnClickDelegate.
     */
    public static class Simple extends AccessDialogBuilder {

        // ==================================
        // PRIVATE MEMBER VARIABLES
        // ==================================

        private final Type type;

        // ==================================
        // PUBLIC METHODS
        // ==================================

        public Simple(Type iType)
        {
            type = iType;
        }

        @Override
        public AlertDialogFragment build() {
            AlertDialogFragment.DialogOnClickListener listener = getOnClickDelegate();
            return buildDialog(type, listener);
        }
    }

    /**
     * Contract for a handler that retries an action after a prompt; a false return reports that no
     * retry could be made.
     */
    public interface SyncableActionHandler {
        /**
         * Callback lets a handler attempt to retry whatever was attempted after a prompting
         *
         * @return true if retry was attempted. False if a retry could not be attempted.
         */
        public boolean onPositiveButtonClick();
    }

    // ==================================
    // GETTERS AND SETTERS
    // ==================================

    public AlertDialogFragment.DialogOnClickListener getOnClickDelegate() {
        return listener;
    }

    public void setOnClickDelegate(AlertDialogFragment.DialogOnClickListener listener) {
        this.listener = listener;
    }

    public enum Type {LOGIN, LOGIN_TO_SYNC, ACCESS_REVOKED_PREVIEW, ACCESS_REVOKED_RESTRICTED_ACCESS, ACCESS_REVOKED, NETWORK_CONNECTION_FAILURE}
}
