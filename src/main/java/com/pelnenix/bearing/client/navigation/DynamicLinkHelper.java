package com.pelnenix.bearing.client.navigation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.navigation.access.NullIntentException;

/**
 * Dynamic links are web links of the hub (surveys, registration pages...) that are personalised for the user:
 * ":event_oid" and ":attendee_ident" in them are replaced before they are opened.
 */
public final class DynamicLinkHelper {

    private DynamicLinkHelper() {
    }

    /**
     * @return the url with the placeholders filled in, "" if it needs the logged-in user and nobody is logged in
     */
    public static String decorateUrl(String url) {
        // Null and "" both give "", so navigateToUrl shows its error toast.
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // With no selected event, ":event_oid" becomes "" and the rest of the url is kept.
        String eventOid = Event.getSelectedEventOid();
        String decorated = url.replace(":event_oid", eventOid != null ? eventOid : "");
        // Example: "/survey/:event_oid/:attendee_ident" with oid "E1" and ident "A7" gives
        // "/survey/E1/A7".
        if (decorated.contains(":attendee_ident")) {
            // The attendee placeholder can't be filled without a logged-in user who has an ident.
            // The whole link is dropped rather than opened half-filled.
            if (!AuthenticationHelper.isAuthenticated() || TextUtils.isEmpty(User.getInstance().getIdent())) {
                return "";
            }
            decorated = decorated.replace(":attendee_ident", User.getInstance().getIdent());
        }
        return decorated;
    }

    /**
     * Opens a dynamic link: web links in the browser, nx:// links in the app.
     */
    public static void navigateToUrl(Context context, String url) {
        String decorated = decorateUrl(url);
        // Covers a null url as well as a link that needs a user when nobody is logged in.
        if (TextUtils.isEmpty(decorated)) {
            AccessHandler.showGenericErrorToast();
            return;
        }
        IntentBuilder intentBuilder = new IntentBuilder();
        if (URLUtil.isHttpUrl(decorated) || URLUtil.isHttpsUrl(decorated)) {
            try {
                context.startActivity(intentBuilder.buildIntentFromUrl(context, decorated));
            } catch (NullIntentException e) {
                AccessHandler.showGenericErrorToast();
            }
        } else {
            try {
                context.startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(context, decorated));
            } catch (ActivityNotFoundException e) {
                AccessHandler.showGenericErrorToast();
            }
        }
    }
}
