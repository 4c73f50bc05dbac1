/*
 * Builds Android Uri objects for the app's REST, web and callback endpoints. A static map from
 * UrlType to a full URL string is filled at class load with event-independent URLs, then extended
 * or pruned per event through refreshEventSpecificUrlMapping. Each instance looks up its type, or
 * takes a raw string, lets HostProviderManager rewrite the host when enabled, and wraps the result
 * in a Uri.Builder that callers extend with chained path and query appends. Base hosts come from
 * string resources, or from fixed tokens such as <hub> while HostProviderManager is enabled.
 */
package com.pelnenix.bearing.client.global.service;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public final class CompassUriBuilder {

    /**
     * Log tag for the error written when a UrlType has no entry in urlMapper.
     */
    public static final String TAG = CompassUriBuilder.class.getSimpleName();

    /**
     * Every constant gets a URL from exactly one of two places: class load (the two NX_ callbacks
     * and the event-independent V3 types) or refreshEventSpecificUrlMapping with a non-empty
     * identifier. Constructing by type before its URL is mapped leaves the object uninitialized.
     */
    public enum UrlType {
        NX_AUTHENTICATE_CALLBACK,
        NX_WEBVIEWDONE_CALLBACK,

        V3_CLIENT,
        V3_BASE_URL,
        V3_EVENT_FETCH_URL,
        V3_OAUTH_AUTHENTICATE_URL,
        V3_OAUTH_LOGOUT_URL,
        V3_OAUTH_TOKEN_FETCH_URL,
        V3_OAUTH_USER_FETCH_URL,
        V3_EVENT_REQUEST_ATTENDANCE,
        V3_OAUTH_AUTHENTICATE_EVENT_URL,
        V3_REG_CODE_USER_PROFILE_URL,
        V3_USER_AVATAR_URL,
        V3_USER_HIDE_ON_ATTENDEE_LIST_URL,
        V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL,
        V3_CONTACT_SHARING_LIST_SHARED_URL,
        V3_CONTACT_SHARING_ACCEPT_URL,
        V3_CONTACT_SHARING_IGNORE_URL,
        V3_CONTACT_SHARING_SHARE_CONTACT_URL,
        V3_MY_SCHEDULE_LIST_ITEMS_URL,
        V3_MY_SCHEDULE_ADD_ITEM_URL,
        V3_MY_SCHEDULE_UPDATE_ITEM_URL,
        V3_MY_SCHEDULE_DELETE_ITEM_URL,
        V3_SESSION_UNREGISTRATION_URL,
        V3_MY_SCHEDULE_ADD_INVITEE_URL,
        V3_MY_SCHEDULE_UPDATE_INVITEE_URL,
        V3_SESSION_REGISTRATION_URL,
        V3_SYNC_NEW_UPDATED,
        V3_SYNC_DELETED,
        V3_SYNC_USER_AGGREGATE,
        V3_CHECK_EVENT_ACCESS,
        V3_BOOKMARK_URL,
        V3_RATING_URL,

        V3_DOCUMENT_VIEWER_URL,
        V3_NOTES_URL,
        V3_CHECKIN_URL,
        V3_SHARES_URL,
        V3_ATTENDEE_DIRECTORY_URL,
        V3_HAS_HIDDEN_ATTENDEES_URL,

        V3_EVENT_THEME,
        V3_EVENT_SURVEYS,
        V3_PUSH_NOTIFICATIONS,

        V3_ACTIVITIY_FETCH_EXTRAS,
        V3_ONLINE_EVENT_GUIDE,
        V3_ONLINE_EVENT_GUIDE_POST,

        V3_PHOTO_UPLOAD_URL,
        V3_GALLERY_URL,

        V3_CHECK_CREDENTIALS,

        V3_SOCIAL_FEED,
        V3_MESSAGING_CHANNELS,
        V3_MESSAGING_SUBSCRIPTIONS,
        V3_MESSAGING_BLOCK,
        V3_MESSAGING_CARBON_COPY,

        V3_LIVE_QA_STATE,
        V3_LIVE_QA_MODERATOR_WEBVIEW,

        V3_SOCIAL_FEED_COMMENT_POST,
        V3_EXTERNAL_APPOINTMENT,
        V3_ATTENDEE_PROFILE,

        V3_CLICK,

        V3_LOGIN,
        V3_SECURE_LOGIN,

        V3_ANALYTICS,

        V3_SURVEY_POLLING,
        V3_APP_VERSION_CHECK,
        V3_GAME,

        V3_EVENT_LIST_DIRECTORY,

        V3_ACTIVITY_FEED_POST
    }

    /**
     * Starts as an empty Uri.Builder and is replaced only when init succeeds. After a failed
     * lookup, later appends still work, but they build a URL with no scheme or host.
     */
    private Uri.Builder builder = new Uri.Builder();
    /**
     * Set only by init. The no-argument constructor never calls init, so such objects report false
     * even after _encodedPath has filled the builder.
     */
    private boolean initialized;

    /**
     * Key view of the last event map generated. clearEventSpecificUrls uses it to remove exactly
     * those types from urlMapper.
     */
    private static Set<UrlType> eventSpecificUrls;

    /**
     * Each host is read from resources through ApplicationDelegate.getContext() during class
     * initialization. That context must therefore be reachable before this class is first used,
     * and these values stay fixed for the life of the process.
     */
    private static final String HUB_URL                     = ApplicationDelegate.getContext().getString(R.string.cc_hub_basesync);
    private static final String EVENT_CENTER_URL            = ApplicationDelegate.getContext().getString(R.string.cc_event_center_basesync);
    private static final String ACCOUNTS_URL                = ApplicationDelegate.getContext().getString(R.string.cc_hub_accounts);
    private static final String DIRECTORY_URL               = ApplicationDelegate.getContext().getString(R.string.cc_events_host);
    private static final String CHAT_URL                    = ApplicationDelegate.getContext().getString(R.string.cc_chat);
    private static final String AUTHENTICATION_SERVICE_URL  = ApplicationDelegate.getContext().getString(R.string.cc_authentication_service);
    private static final String ONLINE_EVENT_GUIDE_URL      = ApplicationDelegate.getContext().getString(R.string.cc_online_event_guide);
    private static final String ATTENDEE_DIRECTORY_URL      = ApplicationDelegate.getContext().getString(R.string.cc_attendee_directory_basesync);
    private static final String LIVE_QA_URL                 = ApplicationDelegate.getContext().getString(R.string.cc_live_qa_basesync);
    private static final String CLICK_URL                   = ApplicationDelegate.getContext().getString(R.string.cc_click);
    private static final String PROFILE_URL                 = ApplicationDelegate.getContext().getString(R.string.cc_profile_host);
    private static final String LOGIN_URL                   = ApplicationDelegate.getContext().getString(R.string.cc_login_portal);
    private static final String ANALYTICS_URL               = ApplicationDelegate.getContext().getString(R.string.cc_analytics_host);
    private static final String POLLING_URL                 = ApplicationDelegate.getContext().getString(R.string.survey_polling_server);
    private static final String VERSIONS_URL                = ApplicationDelegate.getContext().getString(R.string.cc_versions_host);
    private static final String GAME_URL                    = ApplicationDelegate.getContext().getString(R.string.cc_game_host);
    private static final String VERSION_CHECK_KEY           = ApplicationDelegate.getContext().getString(R.string.cc_version_check_key);
    private static final String NX_URL                      = ApplicationDelegate.getContext().getString(R.string.cc_url_scheme);

    /**
     * Shared by all instances and by the static helpers. It is declared before the static block
     * because static initializers run in text order, and refreshUrlMapping needs the map and the
     * host constants above already set.
     */
    private static HashMap<UrlType, String> urlMapper = new HashMap<UrlType, String>();

    static {
        // Loads only the event-independent entries. Event URLs wait until
        // refreshEventSpecificUrlMapping is given an identifier.
        refreshUrlMapping();
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** Object is only initialized if the url type is known */
    public CompassUriBuilder(UrlType type) {
        init(type);
    }

    public CompassUriBuilder() {
        // noop
    }

    /**
     * Uses the string as the whole URL, with no urlMapper lookup.
     */
    public CompassUriBuilder(String url) {
        init(url);
    }

    /** Creates a builder from a format where the date is part of the url */
    public CompassUriBuilder(String url, java.util.Date date) {
        if (url != null) {
            // Replaces every :time token with the date formatted by DateUtility and passed through
            // Uri.encode, so reserved characters in the formatted date stay inside one piece of
            // the URL. A null url skips this, and init then marks the object uninitialized.
            url = url.replace(":time", Uri.encode(DateUtility.formatDatetimeForRESTURL(date)));
        }

        init(url);
    }

    /** Object is only initialized if the url type is known */
    public CompassUriBuilder(UrlType type, String eventOid) {
        // Runs the type lookup first, so the appends below go onto the mapped base URL, or onto
        // the empty builder if the lookup failed.
        this(type);

        // Only the access-check type uses eventOid, giving
        // .../client/v3/events/<eventOid>/check_access. For every other type the id is ignored.
        if(type == UrlType.V3_CHECK_EVENT_ACCESS) {
            this.builder.appendPath(eventOid);
            this.builder.appendPath("check_access");
        }
    }

    public CompassUriBuilder(UrlType type, String tableName, Date since) {
        this(type);

        // Checks the same map that init used, so a type with no entry gets none of the appends
        // below.
        if(urlMapper.containsKey(type)) {
            builder.appendPath(tableName);

            String typePath = null;

            switch (type) {
                case V3_SYNC_NEW_UPDATED:
                    typePath = "new_and_updated";
                    break;

                case V3_SYNC_DELETED:
                    typePath = "deleted";
                    break;
            }

            builder.appendPath(typePath);

            // A local SimpleDateFormat is made on every call because that class is not
            // thread-safe. The literal 'Z' suffix matches the UTC zone passed to DateUtility on
            // the next line.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
            String sinceString = DateUtility.localDateStringForDateAndFormat(since, format, DateFormatterConstants.UTC_TZ);
            // The .js suffix is joined to the timestamp before appendPath, so both are encoded
            // together as one final segment.
            builder.appendPath(sinceString + ".js");
        }
    }

    public static String getAppOid() {
        // Reads the resource on every call instead of caching it. The hub map also uses this value
        // in the event directory path.
        return ApplicationDelegate.getContext().getResources().getString(R.string.cc_application_oid);
    }

    /** Private initialize method */
    private void init(String url) {
        // TextUtils.isEmpty treats null and "" the same way. In either case the builder keeps
        // whatever it held before, and initialized becomes false.
        if (!TextUtils.isEmpty(url)) {
            if (HostProviderManager.isEnabled()) {
                // Substitution runs on the raw string before parsing, so the provider sees the
                // full URL, including any token host.
                url = HostProviderManager.getProvider().substituteHost(url);
            }

            Uri uri =  Uri.parse(url);
            builder = uri.buildUpon();
            initialized = true;
        }
        else {
            initialized = false;
        }
    }

    /** Private initialize method */
    private void init(UrlType type) {
        String url;
        // The lookup happens at construction time. An event-specific type built before
        // refreshEventSpecificUrlMapping, or after the event entries were cleared, logs an error
        // and stays uninitialized.
        if (urlMapper.containsKey(type)) {
            url = urlMapper.get(type);

            // Mapped URLs hold token hosts only when HostProviderManager was enabled while the map
            // was built. This check is made again at construction time.
            if (HostProviderManager.isEnabled()) {
                url = HostProviderManager.getProvider().substituteHost(url);
            }

            Uri uri =  Uri.parse(url);
            builder = uri.buildUpon();
            initialized = true;
        }
        else {
            CCLogger.error(TAG, "CompassUriBuilder", String.format("could not resolve URL from type. type = %s", type));
            initialized = false;
        }
    }

    /**
     * Uses putAll rather than replacing the map, so entries already present under other keys
     * survive.
     */
    private static void refreshUrlMapping() {
            // Various static urls that are valid regardless of event
        HashMap<UrlType, String> hubMap = getHubSpecificUrls();
        urlMapper.putAll(hubMap);
    }

    /**
     * Built once from the static block. Each getter decides between a token and a resource host at
     * that moment, so enabling HostProviderManager later does not change these entries.
     */
    private static HashMap<UrlType, String> getHubSpecificUrls() {
        HashMap<UrlType, String> map = new HashMap<UrlType, String>();

        // Authentication
        map.put( UrlType.NX_AUTHENTICATE_CALLBACK, buildUrl(getNxAppOidBaseUrl(),  ApplicationDelegate.getContext().getString(R.string.cc_intent_filter_authentication_host),""));
        map.put( UrlType.NX_WEBVIEWDONE_CALLBACK, buildUrl(getNxAppOidBaseUrl(), "nxwebviewdone", ""));

        // REST API
        map.put( UrlType.V3_BASE_URL, buildUrl( "https", getHubBaseUrl(), ""));
        // The only entry whose path ends in a slash, so appended segments follow it directly.
        map.put( UrlType.V3_CLIENT, buildUrl( "https", getHubBaseUrl(), "client/v3/"));
        map.put( UrlType.V3_EVENT_FETCH_URL, buildUrl("https", getHubBaseUrl(), "client/v3/events"));

        // User Authentication
        map.put( UrlType.V3_OAUTH_AUTHENTICATE_URL,     buildUrl("https", getAccountAuthBaseUrl(), "oauth/event_site/authorize") );
        map.put ( UrlType.V3_EVENT_REQUEST_ATTENDANCE,   buildUrl("https", getHubBaseUrl(), "client/v3/user/request_attendance" ));
        map.put( UrlType.V3_OAUTH_LOGOUT_URL,            buildUrl("https", getAccountAuthBaseUrl(), "oauth/logout") );
        map.put( UrlType.V3_OAUTH_TOKEN_FETCH_URL,       buildUrl("https", getAccountAuthBaseUrl(), "oauth/access_token") );
        map.put( UrlType.V3_OAUTH_USER_FETCH_URL,        buildUrl("https", getAccountAuthBaseUrl(), "oauth/user.json") );
        map.put( UrlType.V3_USER_AVATAR_URL,             buildUrl("https", getAccountAuthBaseUrl(), "client/v3/user/avatar") );
        // The leading slash changes nothing. Once an authority is set, Uri.Builder makes the path
        // absolute, so this builds the same string as V3_EVENT_FETCH_URL; the constructor taking
        // eventOid then adds the id and check_access.
        map.put( UrlType.V3_CHECK_EVENT_ACCESS,              buildUrl("https", getHubBaseUrl(), "/client/v3/events") );

        map.put( UrlType.V3_PUSH_NOTIFICATIONS, buildUrl("https", getEventCenterBaseUrl(), "notifications") );
        map.put( UrlType.V3_LOGIN, buildUrl("https", getLoginUrl(), "") );
        
        map.put( UrlType.V3_ANALYTICS, buildUrl("https", getAnalyticsUrl(), "/")); 

        // The version-check key from resources becomes a path segment after supportcheck.
        map.put( UrlType.V3_APP_VERSION_CHECK, buildUrl("https", getAppVersionCheckUrl(), String.format("supportcheck/%s", VERSION_CHECK_KEY)) );

        // Embeds the application oid from getAppOid, read once when the class loads.
        map.put( UrlType.V3_EVENT_LIST_DIRECTORY, buildUrl("https", getDirectoryUrl(), String.format("api/client/event_directory/%s/directory", getAppOid())) );
        return map;
    }

    private static String buildUrl(String scheme, String authority, String path) {
        // encodedAuthority takes the host string as is, so tokens like <hub> are stored unencoded.
        // path() takes decoded text that gets encoded with slashes kept, and build makes it
        // absolute whenever an authority is present.
        return new Uri.Builder().scheme(scheme).encodedAuthority(authority).path(path).build().toString();
    }

    public static void refreshEventSpecificUrlMapping(String eventIdentifier) {
        // A null or empty identifier removes the last event's types. Any other value builds that
        // event's URLs and merges them in.
        if(TextUtils.isEmpty(eventIdentifier)) {
            clearEventSpecificUrls();
        }
        else {
            HashMap<UrlType, String> map = generateEventSpecficUrls(eventIdentifier);
            // Every call produces the same key set, so putAll overwrites the previous event's URLs
            // instead of piling up new entries.
            urlMapper.putAll(map);
        }
    }

    /**
     * Called only when the identifier is non-empty. It also records its keys in eventSpecificUrls
     * as a side effect.
     */
    private static HashMap<UrlType, String> generateEventSpecficUrls(String eventIdentifier) {
        HashMap<UrlType, String> map = new HashMap<UrlType, String>();

        // User Authentication
        map.put( UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL, buildUrl("https", getAccountAuthBaseUrl(), String.format("oauth/event_site/%s/authorize", eventIdentifier)) );

        // Contacts
        map.put( UrlType.V3_CONTACT_SHARING_LIST_RECIEVED_ALL_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/list_received/all", "client/v3/user/events", eventIdentifier)) );
        map.put( UrlType.V3_CONTACT_SHARING_LIST_SHARED_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/list_shared", "client/v3/user/events", eventIdentifier)) );
        map.put( UrlType.V3_CONTACT_SHARING_ACCEPT_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/accept", "client/v3/user/events", eventIdentifier)) );
        map.put( UrlType.V3_CONTACT_SHARING_IGNORE_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/ignore", "client/v3/user/events", eventIdentifier)) );
        map.put( UrlType.V3_CONTACT_SHARING_SHARE_CONTACT_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/contacts/share_contact", "client/v3/user/events", eventIdentifier)) );

        // My Schedule
        map.put( UrlType.V3_MY_SCHEDULE_LIST_ITEMS_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventIdentifier)));
        // The schedule list, add, update, delete and invitee types all resolve to the same
        // schedule_items URL, as do registration and unregistration to scheduled_activities. The
        // type alone does not make their URLs differ.
        map.put( UrlType.V3_MY_SCHEDULE_ADD_ITEM_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventIdentifier)));
        map.put( UrlType.V3_SESSION_REGISTRATION_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/scheduled_activities", "client/v3/user/events", eventIdentifier)));
        map.put( UrlType.V3_MY_SCHEDULE_UPDATE_ITEM_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventIdentifier)));
        map.put( UrlType.V3_MY_SCHEDULE_ADD_INVITEE_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventIdentifier)));
        map.put( UrlType.V3_MY_SCHEDULE_DELETE_ITEM_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventIdentifier)));
        map.put( UrlType.V3_SESSION_UNREGISTRATION_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/scheduled_activities", "client/v3/user/events", eventIdentifier)));
        map.put( UrlType.V3_MY_SCHEDULE_UPDATE_INVITEE_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/schedule_items", "client/v3/user/events", eventIdentifier)));

        // Notes
        map.put( UrlType.V3_NOTES_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/notes", "client/v3/user/events", eventIdentifier)) );

        // Checkins
        map.put( UrlType.V3_CHECKIN_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/checkins", "client/v3/user/events", eventIdentifier)) );

        // Shares
        map.put( UrlType.V3_SHARES_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/shares", "client/v3/user/events", eventIdentifier)) );

        // Attendee Directory
        map.put( UrlType.V3_ATTENDEE_DIRECTORY_URL, buildUrl("https", getAttendeeDirectoryBaseUrl(), String.format("attendee_directory/%s/sync", eventIdentifier)) );
        map.put( UrlType.V3_HAS_HIDDEN_ATTENDEES_URL, buildUrl("https", getAttendeeDirectoryBaseUrl(), String.format("attendee_directory/%s/has_hidden", eventIdentifier)));

        map.put( UrlType.V3_EVENT_THEME, buildUrl("https", getEventCenterBaseUrl(), String.format("api/client/events/%s/theme", eventIdentifier)));
        map.put( UrlType.V3_EVENT_SURVEYS, buildUrl("https", getEventCenterBaseUrl(), String.format("api/client/events/%s/surveys", eventIdentifier)) );

        // Bookmarks
        map.put( UrlType.V3_BOOKMARK_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/bookmarks", "client/v3/user/events", eventIdentifier)) );

        // Ratings
        map.put( UrlType.V3_RATING_URL, buildUrl("https", getHubBaseUrl(), String.format("%s/%s/ratings", "client/v3/user/events", eventIdentifier)) );

        // Aggregate
        map.put( UrlType.V3_SYNC_USER_AGGREGATE, buildUrl("https", getHubBaseUrl(), String.format("client/v3/user/event/%s/aggregate", eventIdentifier)));

        map.put( UrlType.V3_DOCUMENT_VIEWER_URL, buildUrl("https", getEventCenterBaseUrl(), String.format("e/%s/documents/named", eventIdentifier)) );

        // Resource Sync
        map.put( UrlType.V3_SYNC_NEW_UPDATED, buildUrl("https", getEventCenterBaseUrl(), String.format("e/%s", eventIdentifier)));
        map.put( UrlType.V3_SYNC_DELETED, buildUrl("https", getEventCenterBaseUrl(), String.format("e/%s", eventIdentifier)));

        map.put( UrlType.V3_ACTIVITIY_FETCH_EXTRAS, buildUrl("https", getHubBaseUrl(), String.format("client/v3/events/%s/activities.json", eventIdentifier)) );

        String eventShortName = "";
        // The short name comes from whatever event is selected at refresh time, not from
        // eventIdentifier. It can go stale if the selection changes without another refresh.
        Event event = Event.getSelectedEvent();
        if (event != null) {
            eventShortName = event.getShortName();
        }

        // With no selected event the short name is "", so this path is "/" and the post path below
        // is "//post/".
        map.put( UrlType.V3_ONLINE_EVENT_GUIDE, buildUrl("https", getOnlineEventGuideBaseUrl(), String.format("/%s", eventShortName)));
        map.put( UrlType.V3_ONLINE_EVENT_GUIDE_POST, buildUrl("https", getOnlineEventGuideBaseUrl(), String.format("/%s/post/", eventShortName)));
        map.put( UrlType.V3_PHOTO_UPLOAD_URL, buildUrl("https", getHubBaseUrl(), String.format("client/v3/user/events/%s/photos", eventIdentifier)));
        map.put( UrlType.V3_GALLERY_URL, buildUrl("https", getHubBaseUrl(), String.format("client/v3/user/events/%s/photos/for_entity/Activity/", eventIdentifier)));

        map.put( UrlType.V3_CHECK_CREDENTIALS, buildUrl("https", getHubBaseUrl(), String.format("oauth/%s/check.json", eventIdentifier)));
        map.put( UrlType.V3_REG_CODE_USER_PROFILE_URL,   buildUrl("https", getAccountAuthBaseUrl(), String.format("registrations/%s/profile", eventIdentifier)) );

        map.put( UrlType.V3_SOCIAL_FEED, buildUrl("https", getHubBaseUrl(), String.format("/client/v3/user/events/%s/social_connections", eventIdentifier)) );

        map.put( UrlType.V3_MESSAGING_CHANNELS, buildUrl("https", getChatBaseUrl(), String.format("/api/e/%s/chat/channels", eventIdentifier)) );
        map.put( UrlType.V3_MESSAGING_SUBSCRIPTIONS, buildUrl("https", getChatBaseUrl(), String.format("/api/e/%s/chat/subscriptions", eventIdentifier)) );
        map.put( UrlType.V3_MESSAGING_BLOCK, buildUrl("https", getChatBaseUrl(), String.format("/api/e/%s/chat/block", eventIdentifier)) );
        map.put( UrlType.V3_MESSAGING_CARBON_COPY, buildUrl("https", getChatBaseUrl(), String.format("/api/e/%s/chat/publish", eventIdentifier)) );

        map.put( UrlType.V3_USER_HIDE_ON_ATTENDEE_LIST_URL, buildUrl("https", getHubBaseUrl(), String.format("client/v3/events/%s/attendee_directory", eventIdentifier)) );

        map.put( UrlType.V3_LIVE_QA_STATE, buildUrl("https", getAuthenticationServiceUrl(), String.format("questions/events/%s/periods", eventIdentifier)) );
        map.put( UrlType.V3_LIVE_QA_MODERATOR_WEBVIEW, buildUrl("https", getLiveQaUrl(), String.format("%s/questions", eventIdentifier)) );

        map.put( UrlType.V3_SOCIAL_FEED_COMMENT_POST, buildUrl("https", getAccountAuthBaseUrl(), String.format("client/v3/user/events/%s/shares/", eventIdentifier)) );

        map.put( UrlType.V3_EXTERNAL_APPOINTMENT, buildUrl("https", getDirectoryUrl(), String.format("%s/%s/external_appointments", "client/v3/user/events", eventIdentifier)) );

        map.put( UrlType.V3_ATTENDEE_PROFILE, buildUrl("https", getProfileUrl(), String.format("%s/%s", "events", eventIdentifier)));

        // A null path yields only the scheme and the click host, because build replaces a missing
        // path with an empty one.
        map.put( UrlType.V3_CLICK,  buildUrl("https", getClickUrl(), null) );

        map.put( UrlType.V3_SECURE_LOGIN, buildUrl("https", getLoginUrl(), String.format("event/%s/login", eventIdentifier)));

        // Not built with buildUrl, so no https scheme is forced. The result is the polling
        // resource or the <polling> token with a slash appended.
        map.put( UrlType.V3_SURVEY_POLLING, String.format("%s/", getSurveyPollingUrl()));

        map.put( UrlType.V3_GAME, buildUrl("https", getGameUrl(), String.format("/games/%s", eventIdentifier)) );

        map.put( UrlType.V3_ACTIVITY_FEED_POST, buildUrl("https", getDirectoryUrl(), String.format("%s/%s/shares", "client/v3/user/events", eventIdentifier)) );

        // keySet is a live view of this local map, not a copy. After putAll, urlMapper holds its
        // own entries, so clearing this view later does not touch them directly.
        eventSpecificUrls = map.keySet();

        return map;
    }


    /**
     * Removes only the types recorded by the last generateEventSpecficUrls. Hub entries stay,
     * because no event-specific key is also a hub key.
     */
    static void clearEventSpecificUrls() {
        if(eventSpecificUrls != null) {
            for(UrlType type : eventSpecificUrls) {
                urlMapper.remove(type);
            }

            // Clearing the view also empties the map it came from. Because the set is now empty, a
            // second call without a new refresh removes nothing.
            eventSpecificUrls.clear();
        }
    }

    /**
     * Like each host getter below, except getNxAppOidBaseUrl, this returns a fixed token while
     * HostProviderManager is enabled and the resource host otherwise. The choice is fixed into map
     * entries when they are built.
     */
    private static String getEventCenterBaseUrl() {
        if (HostProviderManager.isEnabled()) {
            return "<v3>";
        }
        else {
            return EVENT_CENTER_URL;
        }
    }

    private static String getNxAppOidBaseUrl() {
        // Never replaced by a token, because the callback scheme does not depend on
        // HostProviderManager.
        return NX_URL;
    }

    private static String getHubBaseUrl() {
        if (HostProviderManager.isEnabled()) {
            return "<hub>";
        }
        else {
            return HUB_URL;
        }
    }

    private static String getAccountAuthBaseUrl() {
        if (HostProviderManager.isEnabled()) {
            return "<accounts>";
        }
        else {
            return ACCOUNTS_URL;
        }
    }

    private static String getOnlineEventGuideBaseUrl() {
        if (HostProviderManager.isEnabled()) {
            return "<oeg>";
        }
        else {
            return ONLINE_EVENT_GUIDE_URL;
        }
    }

    private static String getChatBaseUrl() {
        if (HostProviderManager.isEnabled()) {
            return "<chat>";
        }
        else {
            return CHAT_URL;
        }
    }

    private static String getAttendeeDirectoryBaseUrl() {
        if (HostProviderManager.isEnabled()) {
            return "<attendeedirectory>";
        }
        else {
            return ATTENDEE_DIRECTORY_URL;
        }
    }

    private static String getAuthenticationServiceUrl() {
        if (HostProviderManager.isEnabled()) {
            return "<svc>";
        }
        else {
            return AUTHENTICATION_SERVICE_URL;
        }
    }

    private static String getLiveQaUrl() {
        if (HostProviderManager.isEnabled()) {
            return "<questions>";
        }
        else {
            return LIVE_QA_URL;
        }
    }

    private static String getClickUrl() {
        if (HostProviderManager.isEnabled()) {
            return "<click>";
        }
        else {
            return CLICK_URL;
        }
    }

    private static String getDirectoryUrl() {
        if (HostProviderManager.isEnabled()) {
            return "<directory>";
        }
        else {
            return DIRECTORY_URL;
        }
    }

    private static String getProfileUrl() {
        if (HostProviderManager.isEnabled()) {
            return "<profile>";
        }
        else {
            return PROFILE_URL;
        }
    }

    private static String getLoginUrl() {
        if (HostProviderManager.isEnabled()) {
            return "<login>";
        }
        else {
            return LOGIN_URL;
        }
    }

    private static String getAnalyticsUrl(){
        if (HostProviderManager.isEnabled()) {
            return "<analytics>";
        }
        else {
            return ANALYTICS_URL;
        }
    }

    private static String getSurveyPollingUrl(){
        if (HostProviderManager.isEnabled()) {
            return "<polling>";
        }
        else {
            return POLLING_URL;
        }
    }

    private static String getGameUrl() {
        if (HostProviderManager.isEnabled()) {
            return "<game>";
        }
        else {
            return GAME_URL;
        }
    }

    private static String getAppVersionCheckUrl(){
        if (HostProviderManager.isEnabled()) {
            return "<versions>";
        } else {
            return VERSIONS_URL;
        }
    }

    /**
     * The segment goes into the builder without encoding, so it may already hold slashes and
     * escapes.
     */
    public CompassUriBuilder appendEncodedPath(String encodedPath) {
        builder.appendEncodedPath(encodedPath);

        return this;
    }

    /**
     * Encodes the segment and adds a slash before it if needed. Returns this, so calls can be
     * chained.
     */
    public CompassUriBuilder appendPath(String newSegment) {
        builder.appendPath(newSegment);

        return this;
    }

    /**
     * Adds one key-value pair. Repeating a key adds another pair rather than replacing the first.
     */
    public CompassUriBuilder appendQueryParameter(String key, String value) {
        builder.appendQueryParameter(key, value);

        return this;
    }

    public Uri build() {
        // Each call builds a new immutable Uri, and the builder can keep being appended to
        // afterwards.
        return builder.build();
    }

    @Override
    public String toString() {
        // Builds fresh on every call, so the string reflects all appends made so far.
        return builder.build().toString();
    }

    @Deprecated
    public void encodedPath(String path) {
        // Replaces the entire path rather than appending to it, and returns nothing, so it cannot
        // be chained.
        builder.encodedPath(path);
    }

    public CompassUriBuilder _encodedPath(String path) {
        // Same replacement as encodedPath, but returns this for chaining.
        builder.encodedPath(path);
        return this;
    }

    public static String buildOEGDetailPageUrl(String tableName, String detailItemOid)
    {
        // Returns null when EntityMetadata has no model class for the table, instead of building a
        // partial URL.
        String entityName = EntityMetadata.modelClassNameForTableName(tableName);
        if (entityName == null)
        {
            return null;
        }

        return new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ONLINE_EVENT_GUIDE).appendPath(entityName.toLowerCase(Locale.US)).appendPath(detailItemOid).toString();
    }

    public static String getSurveyRespondentUrl(String eventOid){
        // Returns null on a null or empty oid rather than building .../events//respondents.
        if(TextUtils.isEmpty(eventOid)){
            return null;
        }

        CompassUriBuilder builder = new CompassUriBuilder(UrlType.V3_EVENT_FETCH_URL);
        // Builds .../client/v3/events/<eventOid>/respondents on top of the hub-wide event fetch
        // URL.
        builder.appendPath(eventOid).appendPath("respondents");
        return builder.toString();
    }

    public static String getSocialShareUrl(String entityGuid)
    {
        // Needs a refreshed event mapping, otherwise the builder is uninitialized and the result
        // has no host. The guid is appended after /<short name>/post/.
        CompassUriBuilder builder = new CompassUriBuilder(UrlType.V3_ONLINE_EVENT_GUIDE_POST);
        builder.appendPath(entityGuid);
        return builder.toString();
    }
}
