package com.pelnenix.bearing.client.account;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.upsync.UpsyncCache;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles cleaning out user specific information.
 *
 */
class LogOutCleanupManager {
    private static final String TAG = LogOutCleanupManager.class.getSimpleName();

    /**
     * Tables emptied in the event database of the event being logged out of. A table missing from
     * that database is skipped, so one list serves every event. A table added here is wiped on
     * every logout.
     */
    private static final String[] USER_DATA_TABLES = {
            "bookmarks",
            "compass_items",
            "ratings",
            "contacts",
            "reminders",
            "schedule_items",
            "schedule_item_invitees",
            "notifications",
            "user_groups",
            "attendees",
            "deleted_items",
            "attachments",
            "http_retry"
    };



    /**
     * Performs all of the cleanup on logout.
     * <ul>
     *     <li>Clean up data for the user. This would clear out any data that has been synced or created for a specific user.</li>
     *     <li>Reset app level settings and cached downloads once no user profiles remain.</li>
     *     <li>Removes all reminder alarms.</li>
     *     <li>Clean up badge, app account, and user profile.</li>
     *     <li>Broadcast that the user changed.</li>
     * </ul>
     */
    protected void clean() {

        /*
         * Remove the notification sync date.
         */
        EventSetting.deleteSettingForName("notificationLastSyncDate");

        // Queued upsync work is dropped on every logout path, including when no event is selected.
        UpsyncCache.clearUpsyncQueue();

        // An empty oid means no event is selected. Only then can the app-level account branch
        // below run.
        String currentEventOid = Event.getSelectedEventOid();

        if(!TextUtils.isEmpty(currentEventOid)) {

            // Runs before the event's profile and data are cleared below.
            NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(currentEventOid);

            clearSelectedEventUserData();

            // Runs after the event data is cleared, then reloads the guest player for the same
            // event.
            clearPlayerData(currentEventOid);

            // The broadcast follows all clearing, so listeners see the logged-out state.
            User.broadcastUserChanged(true, currentEventOid);

        } else if(User.getInstance().isAuthenticatedAsAppUser()) {

            clearCCUserData();

            User.broadcastUserChanged();
        }

        // removes any cached downloads.
        if (!User.getInstance().hasUserProfiles()) {
            // Checked only after the profile clearing above, which ends in updateUserProfiles().
            // So the last logout also resets app settings and cached downloads.
            onNoMoreUserProfiles();
        }

        clearHasHiddenEventsInPreview();
    }

    /**
     * Cleans up user data for the specified event.
     * @param eventOid The oid of the event to clean up
     */
    protected void clean(String eventOid) {

        /*
         * Remove the notification sync date.
         */
        EventSetting.deleteSettingForName("notificationLastSyncDate");

        // Unlike clean(), this leaves the upsync queue and the selected event untouched. Only this
        // event's user data goes.
        if(!TextUtils.isEmpty(eventOid)) {

            NotificationSyncHelper.unsubscribeFromNotificationsWithoutQueueing(eventOid);

            clearEventUserData(eventOid);
        }

        clearHasHiddenEventsInPreview();

    }

    /**
     * Clears cached downloads and app settings once no user profiles remain.
     */
    private void onNoMoreUserProfiles() {
        clearCachedDownloads();
        cleanAppSettings();
    }

    /**
     * Clear the user info for the logged in CC user. They have not yet selected an event
     */
    private void clearCCUserData(){
        clearUserInfo();
        clearCookies();
        clearPreviewEvents();
        onLogout();
        CompassHttpClient.reinitialize();
    }

    /**
     * Clears the user data for the current event.
     */
    private void clearSelectedEventUserData(){
        // With no selected event nothing here runs, though clean() still goes on to the player
        // data and the broadcast.
        if(Event.getSelectedEvent() == null){
            return;
        }

        clearCurrentProfile(Event.getSelectedEventOid());

        clearCookies();

        // A null oid makes clearEventData use the selected event's oid. That oid equals the new
        // event's oid, so no reselection happens.
        clearEventData(null, Event.getSelectedEvent());

        onLogout();

        /*
         * Recreate the CompassHttpClient
         */
        CompassHttpClient.reinitialize();

        /*
         * Clear pending messages
         */
        PendingNotificationsCount.getInstance().clear();
    }

    /**
     * Cleans up the user settings data for the specified event without selecting the event.
     * @param eventOid The oid of the event to cleanup
     */
    private void clearEventUserData(String eventOid) {
        if (eventOid == null) {
            return;
        }

        // The last user stored for the event is cleared.
        PreferencesHelper.setLastUser("", eventOid);

        clearCurrentProfile(eventOid);

        clearCookies();

        // A null new event leaves the selection unchanged. The database is pointed at eventOid
        // only for the deletes, then pointed back.
        clearEventData(eventOid, null);

        onLogout();

        /*
         * Recreate the CompassHttpClient
         */
        CompassHttpClient.reinitialize();
    }

    /**
     * The flags are stored as the string "false" rather than deleted, so later reads find an
     * explicit value.
     */
    private void cleanAppSettings() {
        //bookmark sync data cleanup
        AppSetting.saveSettingValueForName(String.valueOf(false), "loginToSyncBookmarks");

        //rating data cleanup
        AppSetting.saveSettingValueForName(String.valueOf(false), "loginToSyncRatings");

        //schedule sync data cleanup
        AppSetting.saveSettingValueForName(String.valueOf(false), "loginToSyncSchedule");

        // Clear "has user check in" setting
        AppSetting.saveSettingValueForName(String.valueOf(false), "hasUserCheckedInToSessionOnce");

        //my badge cache
        AppSetting.deleteSettingForName("my_badge_cache");
    }

    /**
     * Clear out the data from the preview events.
     */
    private void clearPreviewEvents(){
        // A preview event that was never downloaded is only deleted. Its removal task, survey
        // respondent and profile clearing run only when it was downloaded.
        List<Event> events = Event.getEvents( null, true);
        if (events.isEmpty()) {
            return;
        }

        for (Event event : events) {
            if (event.isPreview()) {
                if(event.isDownloaded()){
                    SurveyRespondentAccessToken.clearRespondentForEvent(event.getOid());
                    EventRemovalTask removalTask = new EventRemovalTask(event.getOid());
                    removalTask.removeEvent();
                    User.getInstance().clearEventProfile(event.getOid());
                }
                event.delete();
            }
        }
    }

    /**
     * Clears user data for the provided eventOid, such as reminder alarms and user created rows.
     * @param eventOid The oid of the event to clear. If this parameter is empty, the oid for the currently selected event will be used
     * @param newEvent The event to select while clearing, if it differs from the event being cleared.
     */
    private void clearEventData(String eventOid, Event newEvent) {

        // There is nothing to clear when neither an oid nor an event is given.
        if(TextUtils.isEmpty(eventOid) && newEvent == null) return;

        if(TextUtils.isEmpty(eventOid)) eventOid = Event.getSelectedEventOid();

        //stop sync of attendees
        //delete sync date and urls
        clearAttendeeSyncData();

        /*
         * Reset the survey respondent to an anonymous user for the event.
         */
        SurveyRespondentAccessToken.resetRespondentAsAnonymousUserForEvent(eventOid);

        //select the given event if it differs from the event being cleared
        if(newEvent != null && (eventOid == null || eventOid.compareTo(newEvent.getOid()) != 0)) {
            /*
             * Close the database connection for the event before selecting it.
             */
            StorageManager.getInstance().closeEventDatabase(newEvent.getOid());

            Event.setSelectedEvent(newEvent);
        }

        if(!TextUtils.isEmpty(eventOid)) {
            //point the event database at the event that is being logged out of
            StorageManager.setEventDatabaseOid(eventOid);
        }

        // clear alarms of any existing reminders
        new ReminderManager(ApplicationDelegate.getContext()).removeAllAlarmsForLogOut();

        // The helper works on the event database pointed at above, which is eventOid's, not
        // necessarily the selected event's.
        DatabaseQueryHelper queryHelper = StorageManager.getInstance().getDatabaseQueryHelper();

        for(String tableName : USER_DATA_TABLES) {
            boolean tableExists = queryHelper.isTableExists(tableName, DBContext.DBContextType.EVENT);

            if(tableExists) {
                queryHelper.deleteAll(DBContext.DBContextType.EVENT, tableName);
            }
        }

        //clear out the user's feed likes and flags includes you list
        FeedItem.clearLikesIncludesYouInUnfilteredFeeds();
        FeedItem.clearFlagsIncludesYouInUnfilteredFeeds();
        EventSetting.cleanupOnLogout();

        //point the event database back at the selected event
        String selectedEventOid = Event.getSelectedEventOid();
        // Switches back only when the selected event differs. Logging out of the selected event
        // itself leaves the pointer on it.
        if(!TextUtils.isEmpty(selectedEventOid) && !selectedEventOid.equals(eventOid)) {
            StorageManager.setEventDatabaseOid(selectedEventOid);
        }
    }


    /** Clear out the attendee sync info. */
    private void clearAttendeeSyncData(){
        new AttendeeSync().stopAttendeeSync();
        //delete sync date and urls
        EventSetting.deleteSettingForName("attendeeNextSync");
        EventSetting.deleteSettingForName("attendeeRemainingUrls");
    }

    /**
     * Clears the player data. Only relevant if the game feature is enabled.
     */
    private void clearPlayerData(String eventOid) {
        // Without the "game" feature, player data is left alone.
        if (!ApplicationSettings.isFeatureEnabled("game")) {
            return;
        }

        // clear out loaded player data
        Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());

        // reload the "guest" player data
        Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
    }

    /**
     * Sends broadcast to notify that the user has updated their info.
     */
    private void onLogout(){
        // LocalBroadcastManager delivers "com.pelnenix.userUpdated" only to receivers inside this
        // process.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(new Intent("com.pelnenix.userUpdated"));
    }

    /**
     * Removes any of the downloaded events that may have been cached.
     */
    private void clearCachedDownloads(){
        AppSetting cachedDownloadInfo = AppSetting.settingForName("cachedDownloadInfo");
        if(cachedDownloadInfo == null || TextUtils.isEmpty(cachedDownloadInfo.getAttributeValue())){
            //no cached downloads
            return;
        }

        try {
            JSONArray jsonEvents;
            // A value starting with "{" is one event object. It is wrapped in an array only when
            // its oid parses to non-null, so an oid-less object removes nothing. Any other value
            // must be a JSON array of event objects.
            if (cachedDownloadInfo.getAttributeValue().startsWith("{")) {
                JSONObject jsonObj = JSONObjectInstrumentation.init(cachedDownloadInfo.getAttributeValue());
                Event event = Event.fromJSON(jsonObj);
                jsonEvents = new JSONArray();
                if (event.getOid() != null) {
                    jsonEvents.put(jsonObj);
                }
            } else {
                jsonEvents = JSONArrayInstrumentation.init(cachedDownloadInfo.getAttributeValue());
            }

            for (int i = 0; i < jsonEvents.length(); i++) {
                JSONObject jsonObject = jsonEvents.getJSONObject(i);

                // Only the oid is needed to remove the event
                String eventOid = jsonObject.optString("oid");

                // Attempt to clear all data that the event downloaded
                EventRemovalTask removalTask = new EventRemovalTask(eventOid);
                removalTask.removeEvent();
            }
        } catch (Exception e) {
            String errorMessage = String.format("Error - failed to parse json for paused events = %s. Error message = %s", cachedDownloadInfo, e.getLocalizedMessage());
            CCLogger.error(TAG, "clearCachedDownloads", errorMessage, e);
            // just log, don't crash
        }
        // The setting is deleted even after a parse or removal failure, so a bad value is dropped
        // rather than tried again on the next logout.
        cachedDownloadInfo.delete();
    }

    /**
     * Removes all of the cookies that belong to the app.
     */
    private void clearCookies(){
        // On older Android versions a CookieSyncManager has to exist before CookieManager is used.
        CookieSyncManager.createInstance(ApplicationDelegate.getContext());
        CookieManager.getInstance().removeAllCookie();
    }

    /**
     * Cleans up the data for the current user that is logged in.
     */
    private void clearUserInfo(){

        AuthenticationHelper.clearAccessToken();

        //Clear my_badge_cache
        String accountOid = User.getInstance().getIdent();
        MyBadgeCache myBadgeCache = new MyBadgeCache();
        // The entry for the account's ident is removed and the cache saved in one chain.
        myBadgeCache.remove(accountOid).save();

        //clear the local cache
        User.getInstance().clearCachedProfile(null);

        //Updating the access token
        User.getInstance().updateAppAccessTokenInfo();
    }

    /**
     * Clears the currents selected profile.
     */
    private void clearCurrentProfile(String eventOid){
        //Clearing the event profile
        User.getInstance().clearEventProfile(eventOid);

        //Clearing the user profile cache for the current event
       User.getInstance().clearCachedProfile(eventOid);

        // Refreshes the profile list after the event profile is cleared. clean() reads
        // hasUserProfiles() afterwards.
        User.getInstance().updateUserProfiles();
    }

    /**
     * Deleted on both clean paths, with or without a selected event.
     */
    private void clearHasHiddenEventsInPreview() {
        AppSetting.deleteSettingForName("has_hidden_events_in_preview");
    }

}
