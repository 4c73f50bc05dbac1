package com.pelnenix.bearing.client.navigation.access;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.bearing.client.navigation.NavigationType;

/**
 * Headless fragment (tag "access_handler") of an activity that opens urls for it once the
 * {@link NavigationAccessController} allows it: content that needs a login asks for it, and opens after the
 * login; a user removed from the event is told so.
 */
public class AccessHandler extends Fragment {

    public static final String TAG = "access_handler";

    private String lastUrl;
    private LaunchItem lastItem;
    private boolean awaitingLogin;
    private AccessDialogBuilder.SyncableActionHandler pendingAction;

    /**
     * @return the access handler of the activity of the context, added to it if it has none yet
     */
    public static AccessHandler get(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof FragmentActivity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof FragmentActivity)) {
            return null;
        }
        FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
        AccessHandler handler = (AccessHandler) fm.findFragmentByTag(TAG);
        if (handler == null) {
            handler = new AccessHandler();
            fm.beginTransaction().add(handler, TAG).commitNowAllowingStateLoss();
        }
        return handler;
    }

    public static void showGenericErrorToast() {
        Toast.makeText(ApplicationDelegate.getContext(), R.string.universal_invalid_url_dialog_message,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens the url if the user may see it, else asks for a login or tells that access was revoked.
     *
     * @return what the access rules say for the url, null if it could not be opened
     */
    public NavigationAccessController.AuthenticationAction handleAccessToView(String url, LaunchItem item) {
        FragmentActivity activity = getActivity();
        if (activity == null || TextUtils.isEmpty(url)) {
            return null;
        }
        NavigationAccessController.AuthenticationAction action =
                new NavigationAccessController().getAuthenticationAction(url, activity, item);
        switch (action) {
            case MUST_LOGIN_TO_PROCEED:
                showDialog(new AccessDialogBuilder.Login(), false);
                awaitingLogin = true;
                break;
            case REMOVED_FROM_EVENT:
                new AccessRevokedDialog().show(getFragmentManager(), AccessRevokedDialog.FRAGMENT_TAG);
                break;
            default:
                if (!open(activity, url, item)) {
                    return null;
                }
        }
        return action;
    }

    private boolean open(FragmentActivity activity, String url, LaunchItem item) {
        IntentBuilder intentBuilder = new IntentBuilder();
        if (item != null && !TextUtils.isEmpty(item.getAppUrl())) {
            try {
                activity.startActivity(intentBuilder.buildIntentFromUrl(activity, item.getAppUrl()));
                return true;
            } catch (NullIntentException e) {
                // no app for it: open the url
            }
        }
        NavigationType type = NavigationType.typeForUrl(url);
        switch (type) {
            case INVALID:
                if (!canOpen(activity, url)) {
                    showGenericErrorToast();
                    return false;
                }
                activity.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(activity, url));
                return true;
            case WEB:
            case PDF:
            case TEL:
            case EMAIL:
                try {
                    activity.startActivity(intentBuilder.buildIntentFromUrl(activity, url));
                } catch (NullIntentException e) {
                    // a PDF is downloaded and opened when ready
                    if (type != NavigationType.PDF) {
                        showGenericErrorToast();
                        return false;
                    }
                }
                return true;
            default:
                activity.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(activity, url));
                return true;
        }
    }

    /**
     * @return whether the app can open the url: a kind of url it knows, or an nx:// url whose host a screen of the
     * app takes (its intent filters)
     */
    public static boolean canOpen(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (NavigationType.typeForUrl(url) != NavigationType.INVALID) {
            return true;
        }
        return NavigationType.isNXUrl(url) && !context.getPackageManager().queryIntentActivities(
                new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url), 0).isEmpty();
    }

    /** Remembers what the user tried to open, to open it once logged in. */
    public void saveLastItem(String url, LaunchItem item) {
        lastUrl = url;
        lastItem = item;
    }

    public void clear() {
        awaitingLogin = false;
        lastUrl = null;
        lastItem = null;
    }

    /**
     * Asks the user to log in: optionally (once per key, to sync what they do) or because they must.
     *
     * @param handler retried once the user has logged in
     */
    public void redirectToLoginPage(boolean optional, String savedKey, String pushDeclinedKey,
                                    AccessDialogBuilder.SyncableActionHandler handler) {
        pendingAction = handler;
        showDialog(optional ? new AccessDialogBuilder.LoginToSync(savedKey, pushDeclinedKey, null)
                : new AccessDialogBuilder.Login(), true);
    }

    private void showDialog(AccessDialogBuilder builder, final boolean keepPendingAction) {
        builder.setOnClickDelegate(new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                if (getActivity() != null) {
                    AuthenticationHelper.redirectActivityToLoginPage(getActivity(), false, false);
                }
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                clear();
                pendingAction = null;
            }
        });
        if (!keepPendingAction) {
            pendingAction = null;
        }
        AlertDialogFragment dialog = builder.build();
        if (dialog != null && getFragmentManager() != null) {
            dialog.show(getFragmentManager(), "access_dialog");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!AuthenticationHelper.isAuthenticated()) {
            return;
        }
        // back from logging in: open what the login was asked for
        if (awaitingLogin && lastUrl != null) {
            String url = lastUrl;
            LaunchItem item = lastItem;
            clear();
            handleAccessToView(url, item);
        }
        if (pendingAction != null) {
            AccessDialogBuilder.SyncableActionHandler action = pendingAction;
            pendingAction = null;
            action.onPositiveButtonClick();
        }
    }
}
