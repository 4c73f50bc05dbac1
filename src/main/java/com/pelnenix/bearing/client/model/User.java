/*
 * Keeps one shared record of the signed-in user and answers profile, role and event-permission
 * questions from the "extra" and "info" objects of the stored user JSON. Which stored data is used
 * depends on whether an event is selected. If none is, the app-level token comes from the
 * "tokenInfo" setting and the user JSON from the "userInfo" setting. If one is, both come from the
 * per-event UserProfile row. updateSynchronously fetches the user from the server and checks
 * credentials when profiles exist. It stores the result only if its md5 changed, then calls
 * reload() to refresh the cached fields and sends local broadcasts. The cached fields cachedUser,
 * appAccessTokenInfo and hasUserProfiles change only through reload and the update methods, so
 * storage writes show up here only after those run.
 */
package com.pelnenix.bearing.client.model;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRemovalTask;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder.UrlType;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.BaseLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.ErrorHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpResult;
import com.pelnenix.bearing.net.httpclient.JsonHttpResult;
import com.pelnenix.util.CCLogger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private static final String TAG = User.class.getSimpleName();
    /**
     * Every debug log in this class, including the ones that print the whole cached user JSON and
     * email, is emitted only when this flag is true.
     */
    private static boolean DEBUG = false;
    /**
     * Set to true by updateSynchronously before its request and cleared on each path that finishes
     * handling it; the AtomicBoolean lets isUpdating() on another thread see the current value.
     */
    private final AtomicBoolean isUpdating = new AtomicBoolean(false);

    /**
     * Volatile together with the synchronized getInstance, so the lazily created singleton is
     * built once and seen fully built by every thread.
     */
    private static volatile User instance;
    /**
     * Full user JSON, holding "extra" and "info" objects, as last read by reload(); null when
     * there is no token or nothing is stored. The getters reach it only through getExtras/getInfo,
     * which turn null into an empty object.
     */
    private JSONObject cachedUser;
    /**
     * App-level token parsed from the "tokenInfo" setting; updateAppAccessTokenInfo leaves it
     * unchanged while an event is selected, so it can hold a value loaded earlier.
     */
    private AccessTokenInfo appAccessTokenInfo;
    /**
     * Cached answer to whether any UserProfile row exists, refreshed by updateUserProfiles, which
     * reload and both profile-saving transactions call.
     */
    private boolean hasUserProfiles;

    /**
     * Last status parsed by checkUserCredentials; it keeps its previous value, null at first, when
     * a check fails or returns an unknown status.
     */
    private Status credentialStatus;

    /**
     * checkUserCredentials parses the server's status with valueOf, which matches on these
     * lower-case constant names, so they must equal the response strings.
     */
    public enum Status {
        invalid("invalid"),
        ok("ok"),
        pending("pending");

        private final String text;

        private Status(String text){
            this.text = text;
        }
        @Override
        public String toString(){
            return this.text;
        }
    }

    /**
     * Instantiate User. Note that all methods should guard against the cases where any or all values are null
     */
    protected User() {
        // Loading in the constructor means the first getInstance() already has tokens, the profile
        // flag and the cached user read from storage.
        reload();
    }

    /**
     * Lazy creation under the class lock; combined with the volatile field this yields a single
     * instance even when first called from several threads.
     */
    public static synchronized User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public String getFirstName() {
        // isNull is true both for a missing key and for JSON null, and returning "" here keeps a
        // JSON null from coming back as the text "null" that optString would give.
        if (getExtras().isNull("first_name")) {
            return "";
        }
        return getExtras().optString("first_name");
    }

    public String getDisplayName() {
        if (getExtras().isNull("display_name")) {
            return "";
        }
        return getExtras().optString("display_name");
    }

    public String displayName() {
        // Each name getter returns "" rather than null for missing values, so FullName always
        // receives three non-null strings.
        return new FullName(getFirstName(), getLastName(), getDisplayName()).toString();
    }

    public String getLastName() {
        if (getExtras().isNull("last_name")) {
            return "";
        }
        return getExtras().optString("last_name");
    }

    /**
     * With no cached user the first loadable passed to SizedLoadable is null; the default round
     * avatar resource is always given alongside it, and both use the 100 by 100 size.
     */
    public ILoadable getUserIcon() {
        ListLoadable userIcon = null;
        if (cachedUser != null) {
            // The avatar URL comes from "extra"."avatar_url" and loads in the APP database
            // context; it is "" when the key is missing.
            userIcon = new ListLoadable(null, this.getUserIconUrl(), DBContextType.APP);
            userIcon.setIcon(false);
        }
        return new SizedLoadable(userIcon, new ResLoadable(R.drawable.default_avatar_round), 100, 100);
    }

    private JSONObject getAdminAttributes() {
        return getExtras().optJSONObject("admin_attributes");
    }

    private JSONArray getBlockedEvents() {
        return getExtras().optJSONArray("blocked_event_oids");
    }

    private JSONArray getVisibleOnAttendeeListEventOids() {
        return getExtras().optJSONArray("visible_on_attendee_list_event_oids");
    }


    /**
     * Reads the stored app "userInfo" setting rather than cachedUser, so it reports app-level
     * admin rights even while an event profile's user JSON is cached. It is false whenever no app
     * token has been loaded.
     */
    public boolean isAdminAtAppLevel() {
        AccessTokenInfo accessTokenInfo = getAppAccessTokenInfo();
        if (accessTokenInfo == null) {
            return false;
        }

        JSONObject userInfo = (JSONObject) SettingsHelper.settingJSONForName("userInfo", DBContextType.APP);
        if (userInfo == null) {
            return false;
        }

        try {
            //check if admin field within admin attributes is true
            JSONObject adminAttributes = userInfo.getJSONObject("extra").optJSONObject("admin_attributes");
            // optBoolean yields false for a missing or non-boolean "admin", so only an explicit
            // true grants app-level admin.
            return  (adminAttributes != null) && adminAttributes.optBoolean("admin");
        } catch (JSONException ignored) {
            return false;
        }
    }

    public boolean isVisibleOnAttendeeList(String eventOid) {
        JSONArray visibleOnAttendeeListEventOids = getVisibleOnAttendeeListEventOids();
        // arrayContainsValue gives false when the array is absent or eventOid is null.
        return arrayContainsValue(visibleOnAttendeeListEventOids, eventOid);
    }

    private JSONArray getAdminEventOids() {
        JSONObject adminAttributes = this.getAdminAttributes();
        if (adminAttributes != null) {
            // "admin_event_oids" wins whenever the key exists, even if its value is not an array
            // and optJSONArray then returns null; "event_oids" is read only when that key is
            // absent.
            return adminAttributes.has("admin_event_oids") ? 
            	adminAttributes.optJSONArray("admin_event_oids") : 
            	adminAttributes.optJSONArray("event_oids");
        }
        return null;
    }

    public String getIdent() {
        return getExtras().optString("ident");
    }

    private boolean hasAdminEventOids() {
        JSONArray adminEventOids = getAdminEventOids();
        // An empty array counts the same as no array, so a user listed with zero admin events is
        // not an organizer.
        return adminEventOids != null && adminEventOids.length() > 0;
    }



    /**
     * @return true if call is in progress to update User
     */
    public boolean isUpdating() {
        return isUpdating.get();
    }

    /** Delete locally downloaded preview events which are no longer associated to the user */
    public void deleteDissociatedPreviewEvents() {
    	// Null criteria loads every stored event, preview or not; the predicate below picks out
    	// the ones to remove.
    	final List<Event> allEvents = Event.findByCriteria(Event.class, null);
    	if(allEvents.isEmpty()) {
    		return;
    	}
        
    	for(Event event : allEvents) {
    		// For example, a preview event where the user is neither listed as its organizer nor
    		// an app admin is removed, while any non-preview event is kept.
    		if(!isUserAllowedToPreviewViewEvent(event)) {
	    		if(DEBUG) {
	                CCLogger.log(TAG, "deleteDissociatedPreviewEvents", String.format("deleting previously associated and downloaded preview event : event = %s", event));
	            }
	    		// Only downloaded events have local content for EventRemovalTask to remove; the
	    		// Event row itself is deleted in either case.
	    		if(event.isDownloaded()) {
	                new EventRemovalTask(event.getOid()).removeEvent();
	    		}
	    		event.delete();
    		}
    	}
    }

    /** @return the number of local downloaded preview events which are no longer associated to the user */
    public int getDissociatedPreviewEventsCount() {
        // Uses the same predicate as deleteDissociatedPreviewEvents, so the count equals the
        // number of events that method would delete at that moment.
        final List<Event> allEvents = Event.findByCriteria(Event.class, null);
        if (allEvents.isEmpty()) {
        	return 0;
        }

        int dissociatedPreviewEvents = 0;
        for (Event event : allEvents) {
            if (!isUserAllowedToPreviewViewEvent(event)) {
                dissociatedPreviewEvents++;
            }
        }

        return dissociatedPreviewEvents;
    }

  /**
   * Non-preview events are always allowed. For a preview event, being organizer for that oid or
   * app-level admin is enough: preview plus organizer gives true, preview with neither gives
   * false.
   */
  private boolean isUserAllowedToPreviewViewEvent(final Event event) {
    final boolean isPreviewEvent = event.isPreview();
    final boolean isOrganizerForEvent = User.getInstance().isOrganizerForEvent(event.getOid());
    final boolean isAdmin = User.getInstance().isAdminAtAppLevel();

     //User is NOT allowed to preview event if this is a preview event and user doesn't have permission (organizer or admin)
    return !isPreviewEvent || (isOrganizerForEvent || isAdmin);
  }
    
    /**
     * True for app admins or for organizers as defined by isOrganizer; canPreviewEvents just
     * reports this for the singleton.
     */
    public boolean isImportant() {
    	return isAdminAtAppLevel() || isOrganizer();
    }
    
    public boolean canPreviewEvents() {
    	return User.getInstance().isImportant();
    }

    @Deprecated
    public boolean isOrganizer() {
        // Organizer here means not flagged admin and listing at least one admin event oid; a user
        // with "admin": true is never an organizer by this test, even with event oids.
        JSONObject adminAttributes = this.getAdminAttributes();
        if (adminAttributes != null) {
            boolean isAdmin = adminAttributes.optBoolean("admin");
            if (!isAdmin && hasAdminEventOids()) {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    public boolean isOrganizerForEvent(final String eventOid) {
        // Matching is by exact string equality against each entry of the same array that
        // getAdminEventOids chooses.
        JSONArray adminEventOids = getAdminEventOids();
        if (adminEventOids == null) {
            return false;
        }
        for (int i = 0; i < adminEventOids.length(); i++) {
            if (adminEventOids.optString(i).equals(eventOid)) {
                return true;
            }
        }
        return false;
    }

    /** @return the "extras" JSONObject from the cached user response */
    protected JSONObject getExtras() {
        // Logs the whole cached user JSON, including personal fields, when debugging is on.
        if(DEBUG) {
            CCLogger.log(TAG, "getExtras", String.format("cachedUser = %s", cachedUser));
        }
        if (cachedUser != null) {
            try {
                // getJSONObject throws when "extra" is missing or not an object, so the catch
                // falls through to an empty object and callers never receive null.
                return cachedUser.getJSONObject("extra");
            } catch (JSONException ignored) {
                // Return empty json object since parsing failed.
            }
        }
        // A new empty object is returned each call, so anything put into it is not kept.
        return new JSONObject();
    }

    /** @return the "info" JSONObject from the cached user response */
    private JSONObject getInfo() {
        // Same pattern as getExtras but for "info": never null, empty when absent or malformed.
        if (cachedUser != null) {
            try {
                return cachedUser.getJSONObject("info");
            } catch (JSONException ignored) {
                // Return empty json object since parsing failed.
            }
        }
        return new JSONObject();
    }

    public String getUserIconUrl() {
        return getExtras().optString("avatar_url");
    }

    /**
     * The display email comes from "info" while getRegistrationEmail reads "extra", so the two can
     * differ.
     */
    public String getDisplayEmail() {
        return getInfo().optString("email");
    }

    public String getRegistrationEmail() {
        return getExtras().optString("email");
    }

    public String getOid() {
        return getExtras().optString("oid");
    }

    /**
     * Gets a JSONArray of event oids that the user is associated with.
     */
    public JSONArray getAssociatedEventOids() {
        // Returns null when "event_oids" is missing or not an array.
        return getExtras().optJSONArray("event_oids");
    }

    public String getMetricId() {
        return getExtras().optString("metric_id");
    }

    public String getInvitationSource() {
        // Unlike the name getters, a missing or JSON-null value gives null here rather than "".
        if (getExtras().isNull("invitation_extsource")) {
            return null;
        }
        return getExtras().optString("invitation_extsource");
    }

    public String getInvitationExtRef() {
        if (getExtras().isNull("invitation_extref")) {
            return null;
        }
        return getExtras().optString("invitation_extref");
    }

    public HashMap<String, String> getCustomFieldsMap() {
        // Null when "custom_fields" is missing or JSON null; otherwise the result maps each
        // definition_oid to its field_data.
        if (getExtras().isNull("custom_fields")) {
            return null;
        }

        final HashMap<String, String> customFieldsMap = new HashMap<String, String>();
        try {
            final JSONArray jsonArray = getExtras().optJSONArray("custom_fields");
            for (int i = 0; i < jsonArray.length(); i++) {
                final JSONObject customField = jsonArray.getJSONObject(i);
                // A later entry with the same definition_oid overwrites an earlier one. The first
                // entry that is not an object or lacks either key ends parsing, keeping what was
                // added before it.
                customFieldsMap.put(customField.getString("definition_oid"), customField.getString("field_data"));
            }
        } catch (JSONException ignored) {
            // Return whatever we've been able to parse.
        }

        return customFieldsMap;
    }

    public boolean hasProfileInfo() {
        // Only reports whether a user JSON is cached in memory, not whether one is stored.
        return this.cachedUser != null;
    }

    /**
     * Always drops the in-memory user. The stored "userInfo" setting is deleted only when eventOid
     * is null or empty, so clearing for an event keeps app user info and a later reload can bring
     * it back.
     */
    public void clearCachedProfile(String eventOid) {
        this.cachedUser = null;
        if (TextUtils.isEmpty(eventOid)) {
            AppSetting.deleteSettingForName("userInfo");
        }
    }

    /**
     * The app token must be refreshed before getCurrentUserInfo runs, because with no event
     * selected that method picks its source from appAccessTokenInfo.
     */
    public void reload() {
        updateUserProfiles();
        updateAppAccessTokenInfo();
        this.cachedUser = getCurrentUserInfo();
        if (DEBUG) {
            final String firstName = this.getFirstName();
            final String lastName = this.getLastName();
            CCLogger.log(TAG, "reload", String.format("Loaded user info from app settings. User name = %s %s, Email = %s", firstName, lastName, this.getDisplayEmail()));
        }
    }

    //--------------------------------------------------------------------------
    //  Token Methods
    //--------------------------------------------------------------------------

    /**
     * This method will check to see if there is an event selected. If so, then this method will attempt to
     * deserialize the JSON in the event profile access token.
     * If there is no event selected, then this method will return the app access token.
     *
     * @return the access token from the AccessTokenInfo object or null if it is not present
     */
    public String getAccessToken() {
        return getAccessToken(false);
    }

    /**
     * This method will check to see if there is an event selected. If so, then this method will attempt to
     * deserialize the JSON in the event profile access token.  If there is no event selected and the forceEvent
     * flag is false, then this method will return the app access token.
     *
     * @param forceEvent if true, the app access token is never returned, so null is returned when no event
     *                    is selected.
     * @return the access token from the AccessTokenInfo object or null if it is not present
     */
    public String getAccessToken(final boolean forceEvent) {
        String accessToken = null;
        // Three outcomes: with an event selected, the selected profile's token; with none and
        // forceEvent false, the app token; otherwise null.
        Event event = Event.getSelectedEvent();
        if (event != null) {
            // With an event selected but no profile rows at all, null is returned without falling
            // back to the app token.
            if (!hasUserProfiles()) {
                return null;
            }

            final UserProfile userProfile = UserProfile.getSelectedEventProfile();
            if (userProfile != null) {
                AccessTokenInfo tokenInfo = null;
                try {
                    // The profile stores the whole token as a JSON string; a parse failure is
                    // logged and leaves accessToken null.
                    tokenInfo = new AccessTokenInfo(userProfile.getAccessToken());
                } catch (JSONException ex) {
                    CCLogger.error(TAG, "getAccessToken", String.format("Error - unable to parse access token." +
                            " Error message = %s", ex.getLocalizedMessage()), ex);

                }
                if (tokenInfo != null) {
                    accessToken = tokenInfo.getAccessToken();
                }
            }
        } else if (!forceEvent) {
            final AccessTokenInfo appAccessInfo = getAppAccessTokenInfo();
            if (appAccessInfo != null) {
                accessToken = appAccessInfo.getAccessToken();
            }
        }
        return accessToken;
    }



    /**
     * Looks up the profile for the given oid rather than the selected event. It is true only when
     * that profile's token JSON parses and holds a non-empty access token.
     */
    public boolean isAuthenticatedInEvent(final String eventOid) {
        if (!hasUserProfiles()) {
            return false;
        }

        final UserProfile userProfile = UserProfile.getEventProfile(eventOid);
        if (userProfile == null) {
            return false;
        }

        boolean result = false;
        AccessTokenInfo tokenInfo = null;
        try {
            tokenInfo = new AccessTokenInfo(userProfile.getAccessToken());
        } catch (JSONException ex) {
            CCLogger.error(TAG, "isAuthenticatedInEvent", String.format("Error - unable to parse access token." +
                    " Error message = %s", ex.getLocalizedMessage()), ex);

        }

        if (tokenInfo != null && !TextUtils.isEmpty(tokenInfo.getAccessToken())) {
            result = true;
        }
        return result;
    }

    public boolean isAuthenticatedAsAppUser() {
        // Based only on the cached app token, which is not refreshed while an event is selected.
        return (getAppAccessTokenInfo() != null);
    }

    public boolean hasUserProfiles() {
        return hasUserProfiles;
    }

    public void updateUserProfiles() {
        // Any row counts, whichever event it belongs to.
        hasUserProfiles = (UserProfile.getCount(UserProfile.class) > 0);
    }

    public void updateAppAccessTokenInfo() {
        // While an event is selected the cached app token keeps whatever value it had, including a
        // stale one, until this runs with no selection.
        if (Event.getSelectedEvent() != null) {
            return;
        }
        final JSONObject accessTokenJson = (JSONObject) SettingsHelper.settingJSONForName("tokenInfo", DBContextType.APP);
        if (accessTokenJson == null) {
            this.appAccessTokenInfo = null;
            return;
        }
        // A stored but unreadable setting gives null above, so appAccessTokenInfo becomes null
        // rather than keeping an old token.
        this.appAccessTokenInfo = new AccessTokenInfo(accessTokenJson);
    }

    public AccessTokenInfo getAppAccessTokenInfo() {
        return this.appAccessTokenInfo;
    }

    /**
     * The event token is parsed fresh from the selected profile on each call. A missing profile or
     * unparsable token gives null, not the app token.
     */
    public AccessTokenInfo getAccessTokenInfo() {
        if (Event.getSelectedEvent() != null) {
            AccessTokenInfo tokenInfo = null;
            final UserProfile userProfile = UserProfile.getSelectedEventProfile();
            if (userProfile != null) {
                try {
                    tokenInfo = new AccessTokenInfo(userProfile.getAccessToken());
                } catch (JSONException e) {
                    // unparsable token, return null
                }
            }
            return tokenInfo;
        }
        return getAppAccessTokenInfo();
    }

    /**
     * A null argument is ignored. Otherwise the string is parsed as token JSON: an event-level
     * token is written to the UserProfile of its limited-to event, created if absent; an app token
     * goes to the "tokenInfo" setting. Parse failures are logged and nothing is saved.
     */
    public void setAccessToken(final String accessToken) {
        if (accessToken == null) {
            return;
        }

        try {
            final AccessTokenInfo token = new AccessTokenInfo(accessToken);
            if (token.isEventLevelUser()) {
                StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContextType.APP, new DBTransaction() {
                   @Override
                   public boolean runWithDb(final SQLiteDatabaseHolder db) {
                       UserProfile userProfile = UserProfile.getEventProfile(token.getLimitedTo());
                       if (userProfile == null) {
                           userProfile = new UserProfile();
                       }
                       userProfile.setEventOid(token.getLimitedTo());
                       userProfile.setAssociatedEvents(token.getLimitedTo());
                       userProfile.setAccessToken(token.toString());
                       // Event tokens set this way store an empty ident, unlike
                       // saveAccessTokenFromSecureLogin, which stores the token's own ident.
                       userProfile.setIdent("");
                       userProfile.save();
                       // Refreshing inside the transaction lets hasUserProfiles turn true before
                       // the next getAccessToken call relies on it.
                       updateUserProfiles();
                       return true;
                   }
                });
            } else {
                // Save the app access token info
                StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContextType.APP, new DBTransaction() {
                   @Override
                   public boolean runWithDb(final SQLiteDatabaseHolder db) {
                       AppSetting.saveSettingValueForName(token.toString(), "tokenInfo", true);
                       // The refresh does nothing while an event is selected, so the new app token
                       // reaches appAccessTokenInfo only once no event is selected.
                       User.getInstance().updateAppAccessTokenInfo();
                       return true;
                   }
                });
            }
        } catch (JSONException ex) {
            CCLogger.error(TAG, "setAccessToken", String.format("Error saving access token. " +
                    "Error message = %s", ex.getLocalizedMessage()), ex);
        }
    }

    /**
     * Helper method to save the access token info into the profile of the given event
     * after getting a successful response from the backend.
     * @param accessTokenInfo - AccessTokenInfo JSON object with the token info
     * @param eventId - eventID for the event token we are saving
     */
    public void saveAccessTokenFromSecureLogin(final AccessTokenInfo accessTokenInfo, final String eventId) {
        // Mutates the caller's object so the stored JSON is limited to eventId whatever value it
        // held before.
        accessTokenInfo.setLimitedTo(eventId);
        StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContextType.APP, new DBTransaction() {
            @Override
            public boolean runWithDb(final SQLiteDatabaseHolder db) {
                UserProfile userProfile = UserProfile.getEventProfile(eventId);
                if (userProfile == null) {
                    userProfile = new UserProfile();
                }
                userProfile.setEventOid(eventId);
                userProfile.setAssociatedEvents(eventId);
                userProfile.setAccessToken(accessTokenInfo.toString());
                userProfile.setIdent(accessTokenInfo.getIdent());
                userProfile.save();
                updateUserProfiles();
                return true;
            }
        });
    }

    /**
     * Convenience method to save access token info given as a JSON string; unparsable input is ignored.
     * @param accessTokenJson - JSON string with the token info
     * @param eventId - eventID for the event token we are saving
     */
    public void saveAccessTokenFromSecureLogin(final String accessTokenJson, final String eventId) {
        // Unparsable JSON is dropped silently: nothing is saved and nothing is logged.
        try {
            final AccessTokenInfo accessTokenInfo = new AccessTokenInfo(accessTokenJson);
            saveAccessTokenFromSecureLogin(accessTokenInfo, eventId);
        } catch (JSONException e) {
        }
    }

    public void clearEventProfile(String eventOid) {
        // hasUserProfiles keeps its old value until updateUserProfiles or reload runs.
        UserProfile.deleteEventProfile(eventOid);
    }

    public boolean hasProfileForEvent(String eventOid) {
        return UserProfile.hasProfileForEvent(eventOid);
    }

    //--------------------------------------------------------------------------
    //  Update Methods
    //--------------------------------------------------------------------------

    public void updateAvatar(BitmapHandler handler) {
        // Invalidating the avatar first makes the load below fetch the picture again instead of
        // reusing the cached one.
        deleteAvatar();
        handler.load(getUserIcon(), null);

        Intent intent = new Intent("com.pelnenix.userUpdated");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    /**
     * Does nothing, and leaves isUpdating untouched, when not authenticated. Otherwise it blocks
     * on waitForResponse, so it belongs off the main thread.
     */
    public void updateSynchronously() {
        if (!AuthenticationHelper.isAuthenticated()) {
            return;
        }
        isUpdating.set(true);

        final String fetchURL = buildFetchUserRequestUrl();
        final HttpResult result = CompassHttpClient.getInstance().get(fetchURL, null, null).waitForResponse();

        if (result instanceof JsonHttpResult) {
            handleUserUpdate(((JsonHttpResult) result).json);
        } else {
            // Any non-JSON result, such as an error, clears the flag and leaves the stored user
            // unchanged.
            isUpdating.set(false);
        }
    }

    private void handleUserUpdate(JSONObject json) {
        // The credential check is a second blocking request made only when event profiles exist;
        // its status is kept in credentialStatus and not used here.
        if (hasUserProfiles()) {
            checkUserCredentials();
        }

        // processUserResult returns true only when the md5 changed and the new JSON was stored, so
        // unchanged users skip the refresh and broadcasts below.
        if (processUserResult(json)) {
            // Reloading before the broadcasts means listeners reading User see the newly stored
            // JSON.
            reload();
            if (DEBUG) CCLogger.log(TAG, "handleUserUpdate", "Sending BroadcastActions.ACTION_USER_UPDATED");
            isUpdating.set(false);

            // Respondent tokens are requested for all downloaded events when an app token exists;
            // otherwise only for the selected event.
            if(AuthenticationHelper.isAuthenticated()) {
                if(User.getInstance().isAuthenticatedAsAppUser()) {
                    SurveyRespondentAccessToken.requestNewRespondentAccessTokenForDownloadedEvents();
                } else {
                    SurveyRespondentAccessToken.requestNewRepondentAccessTokenForEvent(Event.getSelectedEventOid());
                }
            }

            // The group-restrictions URI of the selected event is notified only when
            // updateUserGroupOids reports a change; getUserGroupOids can pass null when no event
            // is selected or parsing fails.
            if(UserGroup.updateUserGroupOids(getUserGroupOids())) {
                EventContentProvider.notifyForUri(EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "group-restrictions").build(), Event.getSelectedEvent(), ApplicationDelegate.getContext().getContentResolver());
            }

            // Reset the notification sync date
            EventSetting.deleteSettingForName("notificationLastSyncDate");
            Intent intent = new Intent("com.pelnenix.userUpdated");
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
        // Cleared again on every path, including when processUserResult returned false.
        isUpdating.set(false);
    }

    /**
     * Call this method to check user credentials with the backend.
     */
    public Status checkUserCredentials() {
        if(DEBUG) {
            CCLogger.log(TAG, "checkUserCredentials", "Checking user credentials async");
        }
        // With no profiles, null is returned without any request, and credentialStatus is left as
        // it was.
        if (!hasUserProfiles()) {
            return null;
        }

        String checkUserCredentialsURL = buildCheckCredentialsUrl();
        final HttpResult result = CompassHttpClient.getInstance().get(checkUserCredentialsURL, null, null).waitForResponse();
        if (result instanceof JsonHttpResult) {
            final JSONObject json                  = ((JsonHttpResult) result).json;
            if (json == null) {
                return null;
            }
            // A missing status counts as "invalid"; a string that matches no Status constant is
            // logged, and credentialStatus keeps its previous value.
            final String statusString = json.optString("status", "invalid");

            if(DEBUG) {
                CCLogger.log(TAG, "checkUserCredentials", String.format("updated user info = %s", json));
            }

            try {
                credentialStatus = User.Status.valueOf(statusString);
            } catch (IllegalArgumentException e) {
                CCLogger.error(TAG, "checkUserCredentials: ", "invalid status for user. status=" + statusString);
            }
        } else if (result instanceof ErrorHttpResult) {
            HubError error = ((ErrorHttpResult) result).error;
            if (error != null) {
                CCLogger.error(TAG, "checkUserCredentials", "failed to get result. statusCode=" + error.getStatusCode() + " hubError=" + error.getHubErrorMessage());
            }
        }
        // Error and other non-JSON results only log, so the previous status, null until a check
        // succeeds, is returned.
        return credentialStatus;
    }

    /**
     * Call this method to process the user result and update the user for the app or event.
     * Will only do an update if the user info has changed between the original info and the
     * updated info.
     * @param userResult - new JSONObject with user info
     * @return True if user info was updated, false otherwise
     */
    protected boolean processUserResult(final JSONObject userResult) {
        boolean didProcess = false;

        if (userResult == null) {
            return false;
        }
        // Read through the same token-based choice used to store the result, so the md5 compare is
        // against the matching stored copy.
        final JSONObject curUserInfo = getCurrentUserInfo();

        if (hasUserInfoChanged(curUserInfo, userResult)) {
            deleteAvatar();
            final AccessTokenInfo tokenInfo = getAccessTokenInfo();
            // App storage wins whenever the current token is not event-level; the event branch is
            // used only for an event-level token while an event is selected.
            boolean isAppToken = (tokenInfo != null) && !tokenInfo.isEventLevelUser();
            boolean isEventToken = Event.getSelectedEventOid() != null;

            if (isAppToken) {
                // The new JSON replaces the "userInfo" app setting, which reload then reads into
                // cachedUser.
                AppSetting.saveSettingValueForName(!(userResult instanceof JSONObject) ? userResult.toString() : JSONObjectInstrumentation.toString(userResult), "userInfo", true);
                broadcastUserChanged();

                didProcess = true;
            } else  if (isEventToken) {
                // A missing profile for the selected event is created, and the previous JSON is
                // kept as its last user JSON so both versions are stored.
                UserProfile userProfile = UserProfile.getSelectedEventProfile();
                if (userProfile == null) {
                    userProfile = new UserProfile();
                    userProfile.setEventOid(Event.getSelectedEventOid());
                }
                userProfile.setUserJson(!(userResult instanceof JSONObject) ? userResult.toString() : JSONObjectInstrumentation.toString(userResult));
                if (curUserInfo != null) {
                    userProfile.setLastUserJson(!(curUserInfo instanceof JSONObject) ? curUserInfo.toString() : JSONObjectInstrumentation.toString(curUserInfo));
                }

                // A negative save result means failure: no broadcast, and the method returns
                // false.
                if (userProfile.save() < 0) {
                    CCLogger.error(TAG, "processUserResult", "Error - unable to save updated user info.");
                } else {
                    broadcastUserChanged(true, Event.getSelectedEventOid());
                    didProcess = true;
                }
            } else {
                CCLogger.error(TAG, "processUserResult", "Error - Could not find token for app or event.");
            }
        }

        return didProcess;
    }

    private void deleteAvatar() {
        // Works on the same kind of loadable getUserIcon builds, so invalidating it forces a fresh
        // avatar on the next load.
        BaseLoadable loadable = (BaseLoadable) getUserIcon();
        loadable.invalidate();
    }

    private boolean hasUserInfoChanged(JSONObject curUserInfo, final JSONObject updatedUserInfo) {
        if (updatedUserInfo == null) {
            return false;
        }
        // The compare uses only the "md5" field. A null current copy counts as changed; "a1"
        // against "a1" does not; two copies both missing md5 compare "" to "" and count as
        // unchanged.
        boolean hasChanged = (curUserInfo == null) || (curUserInfo.optString("md5", "").compareTo(updatedUserInfo.optString("md5", "")) != 0);

        if (DEBUG) {
            CCLogger.log(TAG, "hasUserInfoChanged", String.format("current user md5 = %s, new user md5 = %s",
                    (curUserInfo != null) ? curUserInfo.optString("md5", "NULL") : "NULL",
                    updatedUserInfo.optString("md5", "NULL")));
        }
        return hasChanged;
    }

    /**
     * The token's level, not the event selection, picks the source: app tokens read the "userInfo"
     * setting, and event tokens need a selected event and read its profile's JSON. With no token
     * at all it returns null.
     */
    private JSONObject getCurrentUserInfo() {
        JSONObject userInfo = null;
        AccessTokenInfo tokenInfo = getAccessTokenInfo();
        if (tokenInfo == null) {
            return null;
        }

        if (!tokenInfo.isEventLevelUser()) {
            userInfo = (JSONObject) SettingsHelper.settingJSONForName("userInfo", DBContextType.APP);
        } else {
            Event event = Event.getSelectedEvent();
            if (event == null) {
                return null;
            }
            final UserProfile userProfile = UserProfile.getSelectedEventProfile();
            if (userProfile != null) {
                userInfo = userProfile.getUserInfoJson();
            }
        }
        return userInfo;
    }

    //--------------------------------------------------------------------------
    //  URL Builders
    //--------------------------------------------------------------------------
    protected static String buildFetchUserRequestUrl() {
        // The fetch and check-credentials URLs come entirely from CompassUriBuilder for their
        // UrlType; no user-specific parameters are added here.
        return new CompassUriBuilder(UrlType.V3_OAUTH_USER_FETCH_URL).toString();
    }

    private static String buildCheckCredentialsUrl() {
        final CompassUriBuilder builder = new CompassUriBuilder(UrlType.V3_CHECK_CREDENTIALS);
        return builder.toString();
    }

    //--------------------------------------------------------------------------
    //  Helper Methods
    //--------------------------------------------------------------------------

    public boolean isAssociatedWithEvent(final String eventOid) {
        JSONArray eventOids = getAssociatedEventOids();
        return isAssociatedWithEvent(eventOid, eventOids);
    }

    /**
     * Null oid or a null array gives false; compareTo returning 0 is exact string equality.
     */
    private boolean isAssociatedWithEvent(String eventOid, JSONArray eventOids) {
        if (eventOid == null) {
            return false;
        }
        if (eventOids == null) {
            return false;
        }

        boolean foundEventOid = false;
        for (int i = 0; i < eventOids.length(); i++) {
            if (eventOids.optString(i).compareTo(eventOid) == 0) {
                foundEventOid = true;
                break;
            }
        }

        return foundEventOid;
    }

    public boolean isBlockedFromEvent(String eventOid) {
        JSONArray blockedEvents = getBlockedEvents();
        return arrayContainsValue(blockedEvents, eventOid);
    }

    /**
     * Null array or value gives false. An element getString cannot return is skipped, so the
     * search continues past it.
     */
    private boolean arrayContainsValue(JSONArray array, String value) {
        if (array == null || value == null) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            final String curValue;
            try {
                curValue = array.getString(i);
            } catch (JSONException e) {
                continue;
            }
            if (curValue.equals(value)) {
                return true;
            }
        }
        return false;
    }

    private JSONObject getRoles() {
        return getExtras().optJSONObject("roles");
    }

    public boolean isPollTester() {
        final JSONObject roles = getRoles();
        // A value getBoolean rejects is caught and falls through to false, as does a missing roles
        // object.
        if (roles != null && roles.has("poll_tester")) {
            try {
                return roles.getBoolean("poll_tester");
            } catch (JSONException e) {}
        }

        return false;
    }

    /**
     * "event_group_oids" maps each event oid to an array of group oids. For example,
     * {"E1":["g1","g2"]} with E1 selected gives [g1, g2].
     */
    public List<String> getUserGroupOids() {
        final String eventOid = Event.getSelectedEventOid();
        if (eventOid == null) {
            return null;
        }

        try {
            // A missing map or missing entry for the selected event throws JSONException; it is
            // logged as a warning and null is returned rather than an empty list.
            JSONObject eventGroupOids = getExtras().getJSONObject("event_group_oids");
            JSONArray groups = eventGroupOids.getJSONArray(eventOid);
            ObjectMapper mapper = new ObjectMapper();
            TypeFactory typeFactory = TypeFactory.defaultInstance();
            // Jackson reads the serialized array back as a List of String; a non-string element
            // makes readValue throw IOException, caught below.
            return mapper.readValue(!(groups instanceof JSONArray) ? groups.toString() : JSONArrayInstrumentation.toString(groups), typeFactory.constructCollectionType(List.class, String.class));

        } catch (JSONException | IOException e) {
           CCLogger.warn(TAG, "getUserGroupOids", "Could not parse group oids for user - " + e.getMessage());
           return null;
        }
    }

    /**
     * Sends a local broadcast carrying whether a registered event user changed and that event's
     * oid. processUserResult passes true with the selected oid, while the no-argument form sends
     * false and null.
     */
    public static void broadcastUserChanged(boolean isRegistered, String userEventOid) {
        Intent intent = new Intent("com.pelnenix.userChanged");
        intent.putExtra("is_reg_user", isRegistered);
        intent.putExtra("event_oid", userEventOid);
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    public static void broadcastUserChanged() {
        broadcastUserChanged(false, null);
    }


}
