/*
 * Handles taps on launch items, menu entries and profile links, and decides which screens an event
 * shows. Taps are logged to AnalyticsEngine. Each target URL is then passed to an AccessHandler
 * through openWithAccessHandler, which either clears the handler's saved item or stores the URL
 * and item on it. The show* methods combine app-wide feature flags with the event's own settings;
 * showMyTravel also queries stored attachments.
 */
package com.pelnenix.bearing.client.navigation.access;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.NavigationAccessController;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 *
 * A controller object responsible for handling user interactions for several frequently used UI's
 */
public class NavigationHelper {

    public static void navigateToMoreListItem(AccessHandler accessHandler, LaunchItem item) {

        // Null input is silently ignored, so no analytics are logged and no navigation happens.
        if (accessHandler == null || item == null) {
            return;
        }

        String dynamicUrl = item.getDynamicUrl();
        String url = item.getUrl();

        // The logged link is the dynamic URL when one exists; otherwise the app URL and static URL
        // are logged.
        if(!TextUtils.isEmpty(dynamicUrl)) {
            AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, "", dynamicUrl);
        }else {
            AnalyticsEngine.logExternalLinkViewed(TrackedParameterContext.ACTION_CONTEXT_EVENT_GUIDE, item.getAppUrl(), url);
        }

        AnalyticsEngine.logEventLaunchItemSelectedMetrics(item);

        // Try dynamicUrl first, then fallback to the cached static url
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // getDynamicUrl is called again off the main thread, and onPostExecute then runs
                // on the main thread; for example, an empty result falls back to the static url
                // read earlier.
                return item.getDynamicUrl();
            }

            @Override
            protected void onPostExecute(String result) {
                String targetUrl = TextUtils.isEmpty(result) ? url : result;
                openWithAccessHandler(accessHandler, targetUrl, item);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void navigateToProfileListItem(AccessHandler accessHandler, String url) {
        AnalyticsEngine.setNextPageViewFromMenu(false);
        // Go to appropriate activity depending on url
        if (url.startsWith("nx://eventDirectory")){
            Intent profileIntent = new IntentBuilder().buildEventDirectoryIntent(accessHandler.getContext());
            accessHandler.getContext().startActivity(profileIntent);
        } else {
            openWithAccessHandler(accessHandler, url, null);
        }

    }

    /**
     * Returns false only when the handler gives no action, and true otherwise. An authenticated
     * user cleared to proceed has the saved item cleared; in every other case the URL and item are
     * stored on the handler.
     */
    public static boolean openWithAccessHandler(AccessHandler accessHandler, String url, LaunchItem item) {
        NavigationAccessController.AuthenticationAction action = accessHandler.handleAccessToView(url, item);

        if(action == null) {
            return false;
        }

        if (AuthenticationHelper.isAuthenticated() && NavigationAccessController.AuthenticationAction.PROCEED_TO_CONTENT.equals(action)) {
            accessHandler.clear();
        } else {
            accessHandler.saveLastItem(url, item);
        }

        return true;
    }
    /**
     * Helper method to build a proper navigable Uri
     * Sends the attendee's oid and the table they are stored in
     * @param attendeeId
     * @param context
     */
    public static void navigateToAttendee(String attendeeId, Context context) {
        // An empty or null id does nothing.
        if(TextUtils.isEmpty(attendeeId)){
            return;
        }
        CompassUriBuilder uriBuilder = new CompassUriBuilder();
        uriBuilder.encodedPath("nx://detail");
        uriBuilder.appendQueryParameter("tableName", "attendees");
        uriBuilder.appendQueryParameter("oid", attendeeId);
        // The attendee id is sent under three keys: oid, ident, and with tableName=attendees.
        // buildBaseActivityIntentFromNxUrl turns each of them into an extra.
        uriBuilder.appendQueryParameter("ident", attendeeId);
        String url = uriBuilder.toString();

        Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(context, url);
        context.startActivity(intent);
    }

    /**
     * Returns false if user is not in an event with synced travel data.
     *
     * @param event The event to check travel data for
     * @return boolean false if we have no df files for this event
     */
    public static boolean showMyTravel(Event event){
        //show as long as we have at least 1 df file
        boolean noSyncedDfs = true;

        // With travel data switched off or no event given, the method returns false without
        // querying.
        if(ApplicationSettings.isFeatureEnabled("travel_data") && event != null) {

            //if this event has a df file than we're good
            ContentResolver contentResolver = ApplicationDelegate.getContext().getContentResolver();
            Cursor cursor = null;
            try {
                // Counts attachments of the "traveldata; v1" type stored for this event; a null
                // cursor counts as zero.
                cursor = AttachmentsContentProvider.defaultQuery(contentResolver, event.getOid(), "traveldata; v1", false);

                int count = 0;
                if (cursor != null) {
                    count = cursor.getCount();
                }

                // For example, a count of 2 gives false here, so the method returns true.
                noSyncedDfs = count <= 0;

            }

            finally {
                // The cursor is closed in finally, so it is released even if the query or count
                // throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return !noSyncedDfs;
    }

    public static boolean showSettings(Event event) {
        // Both the app-wide "game" flag and the event's GAME feature are required; event must be
        // non-null.
        return ApplicationSettings.isFeatureEnabled("game") && event.featureEnabled(Event.Feature.GAME);
    }

    public static boolean showMyAppointments(Event event) {
        // For example, with ext_appts_option on and appointment mode "other", external
        // appointments are used and My Appointments is hidden even if the event enables it.
        boolean showExternalAppointments = ApplicationSettings.isFeatureEnabled("ext_appts_option") && "other".equals(event.getAppointmentMode());

        return event.isMyScheduleEnabled() && event.featureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS) && !showExternalAppointments;
    }

    public static boolean showMessaging(Event event) {
        return event.featureEnabled(Event.Feature.MESSAGING);
    }
}
