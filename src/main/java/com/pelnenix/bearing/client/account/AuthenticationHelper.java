/*
 * Drives the account log-in flow: it builds the log-in, sign-up, confirmation and log-out URLs,
 * whose endpoints and query parameters depend on feature flags. It turns either an authorization
 * code from a redirect URI or a token JSON from the secure log-in flow into a stored access token.
 * It then merges the event's anonymous game player into the authenticated one. Token state lives
 * in the User singleton, so isAuthenticated and the URL builders read whatever the last log-in
 * saved. The static destinationUrl is shared state: redirectActivityToLoginPage(Context, String)
 * sets it, and the next redirect passes it on in the intent and resets it to an empty string.
 */
package com.pelnenix.bearing.client.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.notifications.push.PushNotificationPostAction;
import com.pelnenix.bearing.game.GameState;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.service.PlayerActions;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterValue;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains convenience methods for dealing with Authentication.
 * Clients of this class can build authentication URLs, pass URIs into these methods for
 * extraction of authentication info, etc.
 */
public class AuthenticationHelper {
    private static final String TAG = "AuthenticationHelper";

    /**
     * URL to open after log-in, shared by every instance and thread; only the two-argument
     * redirect sets it, and both redirect variants read it and then clear it.
     */
    private static String destinationUrl;

    /**
     * Returns true only when the URI carried response_type=code and a code that was exchanged for
     * a non-empty token; a null URI gives a null code and so false.
     */
    public boolean authenticateWithHubResponseUri(Uri uri) {
        String oAuthCode = parseHubCodeFromUri(uri);
        String eventOid = parseEventOidFromUri(uri);
        String localAccessToken = authenticateWithHubCodeAndEventOid(oAuthCode, eventOid);
        return !TextUtils.isEmpty(localAccessToken);
    }

    /**
     * Exchanges the code over a blocking HTTP GET, so it must not run on the main thread. Returns
     * the bare access token after saving the full response and registering the player. Returns
     * null when the code is null, the exchange returns nothing, or the response lacks
     * access_token.
     */
    public String authenticateWithHubCodeAndEventOid(String oAuthCode, String eventOid) {
        if (!ApplicationSettings.isFeatureEnabled("login_inactivity_timeout")) {
            // Without the inactivity timeout feature, always log out of the event before logging in.
            logOutOfEvent(eventOid);
        }

        String localAccessToken = null;
        if (oAuthCode != null) {
            String accessTokenResponseBody = fetchAccessTokenWithHubCode(oAuthCode);
            if (!TextUtils.isEmpty(accessTokenResponseBody)) {
                // A user who is already logged in and now logs in as someone else
                // is logged out of the event first.
                String currentUserIdent = User.getInstance().getIdent();
                // Only an existing user switching to a different ident triggers this log-out; a
                // first log-in with an empty ident keeps the event data.
                if (!TextUtils.isEmpty(currentUserIdent) && !loggedInAsSameUser(accessTokenResponseBody)) {
                    logOutOfEvent(eventOid);
                }
                // Passing true makes parseAccessToken store the whole JSON body in User before it
                // extracts access_token.
                localAccessToken = parseAccessToken(accessTokenResponseBody, true);
            }
        }

        // Next let's merge the anonymous player into the authenticated one.
        if (localAccessToken != null) {
            // The merge uses the new token, so it must follow the save above.
            registerPlayer(eventOid, localAccessToken);
            return localAccessToken;
        } else {
            CCLogger.error(TAG, "authenticateWithHubResponseUri",
                    String.format("authenticateWithHubResponseUri : Failed to Authenticate with hub. eventOid = %s", eventOid));
        }

        return null;
    }

    /**
     * This is called when we receive access json from the secure login flow.
     * <p/>
     * Example JSON:
     * <p/>
     * {"refreshToken":"<refreshTokenValue>"
     * "accessToken":"<accessTokenValue>","userProfile":{"ident":"mobileguide/guid/3182$","locked":false},"userIdent":"mobileguide/guid/3182$"}
     */
    public void loginCompleteWithTokens(String tokenJson, String eventOid) {
        // Camel-case keys become the snake_case keys that loggedInAsSameUser and the parsing below
        // read; a null result means the input was not a JSON object.
        String localTokenJson = convertJsonKeyToExistingFormat(tokenJson);
        if (localTokenJson == null) {
            // conversion failed, we can't continue
            return;
        }

        // Log out of the event unless the user is already logged in as the same user.
        String currentUserIdent = User.getInstance().getIdent();
        // Unlike the code flow, a first log-in with no current ident also logs out of the event
        // here.
        if (TextUtils.isEmpty(currentUserIdent) || !loggedInAsSameUser(localTokenJson)) {
            logOutOfEvent(eventOid);
        }

        // The token JSON is saved before parsing, so it is stored even if the access_token lookup
        // below throws.
        User.getInstance().saveAccessTokenFromSecureLogin(localTokenJson, eventOid);
        String accessToken = null;
        try {
            JSONObject tokenObject = new JSONObject(localTokenJson);
            accessToken = tokenObject.getString("access_token");
        } catch (JSONException e) {
            CCLogger.error(TAG, "loginCompleteWithTokens",
                    "fail parsing tokens", e);
        }
        // A missing accessToken was converted to an empty string, so no player merge happens; for
        // example {"userIdent":"u"} ends here with nothing registered.
        if (!TextUtils.isEmpty(accessToken)) {
            registerPlayer(eventOid, accessToken);
        }
    }

    /**
     * Converts json that looks like this
     * <p/>
     * {"refreshToken":"<refreshTokenValue>"
     * "accessToken":"<accessTokenValue>","userProfile":{"ident":"mobileguide/guid/3182$","locked":false},"userIdent":"mobileguide/guid/3182$"}
     * <p/>
     * <p/>
     * To json that looks like this
     * <p/>
     * {"refresh_token":"<refreshTokenValue>", "user_ident":"mobileguide/guid/3182$", "access_token":"<accessTokenValue>", "userProfile":{"ident":"mobileguide/guid/3182$","locked":false}}
     * <p/>
     * <p/>
     * If there is a failure to convert, this returns null
     */
    protected String convertJsonKeyToExistingFormat(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // optString returns an empty string for a missing key, so all three snake_case keys
            // are present after these lines, possibly empty.
            jsonObject.put("access_token", jsonObject.optString("accessToken"));
            jsonObject.put("refresh_token", jsonObject.optString("refreshToken"));
            jsonObject.put("user_ident", jsonObject.optString("userIdent"));

            // The old keys are dropped so that only the snake_case form is stored.
            jsonObject.remove("accessToken");
            jsonObject.remove("refreshToken");
            jsonObject.remove("userIdent");

            return jsonObject.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Does a comparison between the current User Ident and the user ident for the json passed in.
     *
     * @param tokenJsonString token string
     * @return if user is currently logged in as the same user, returns true. False otherwise.
     */
    private boolean loggedInAsSameUser(String tokenJsonString) {
        try {
            JSONObject tokenJson = new JSONObject(tokenJsonString);
            // A missing user_ident throws and is treated as a different user.
            String userIdent = tokenJson.getString("user_ident");
            String currentUserIdent = User.getInstance().getIdent();
            return currentUserIdent.equals(userIdent);
        } catch (JSONException e) {
            CCLogger.error("loggedInAsSameUser: failed converting to json " + e.getMessage());
            return false;
        }
    }

    /**
     * Acts only when the game is enabled. App-level log-ins without an event skip the merge, since
     * the player is loaded per event.
     */
    private void registerPlayer(String eventOid, String accessToken) {
        GameState gameState = new GameState();
        if (gameState.isGameEnabled()) {
            if (TextUtils.isEmpty(eventOid)) {
                CCLogger.warn(TAG, "registerPlayer", "Skipping anonymous player merge - logging in at app level.");
                return;
            }
            // Migrate stored player activities.
            Player player = Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
            // A player without an anonymous access token is cleared and reloaded,
            // so that a fresh anonymous player is merged.
            if (player != null && TextUtils.isEmpty(player.getAnonymousAccessToken())) {
                // After the clear, the player for the same event is loaded again; if that yields
                // null, the merge is skipped with a warning.
                Player.clearCurrentPlayer(ApplicationDelegate.getContext().getContentResolver());
                player = Player.loadCurrentPlayer(ApplicationDelegate.getContext().getContentResolver(), eventOid);
            }
            if (player != null) {
                // Process the stored player activities before performing the merge.
                PlayerActions playerActions = new PlayerActions(eventOid,
                        player.getUUID(),
                        player.getAnonymousAccessToken());
                playerActions.processStoredPlayerActions();

                // merge returns null on failure, and the failure is only logged, so the caller's
                // log-in still succeeds.
                boolean merged = (player.merge(ApplicationDelegate.getContext().getContentResolver(), accessToken, eventOid) != null);
                if (!merged) {
                    CCLogger.error(TAG, "authenticateWithHubResponseUri",
                            "Failed to merge anonymous player");
                }
            } else {
                CCLogger.warn(TAG, "Unable to merge anonymous player - current player is not available.");
            }
        }
    }

    /**
     * With an event, the flags pick the endpoint in the order secure_login_flow, login_update,
     * then the plain event endpoint, and the redirect parameter name follows
     * getEventRedirectUriParam. Without an event, the app-level endpoint always uses redirect_uri.
     * The device id and the current time in milliseconds are added in every case.
     */
    public static String buildAuthorizationUrl(String choice, String eventOid, boolean inactivityTimeout) {
        CompassUriBuilder compassUriBuilder;

        // Only define event-specific parameters when necessary
        if (!TextUtils.isEmpty(eventOid)) {
            if (ApplicationSettings.isFeatureEnabled("secure_login_flow")) {
                compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SECURE_LOGIN);
                compassUriBuilder.appendQueryParameter("event_oid", eventOid);
            } else if (ApplicationSettings.isFeatureEnabled("login_update")) {
                compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_LOGIN);
                compassUriBuilder.appendPath("login");
                compassUriBuilder.appendQueryParameter("event_oid", eventOid);
            } else {
                // This endpoint gets no event_oid query parameter.
                compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL);
            }
            if (ApplicationSettings.isFeatureEnabled("attendee_set_up")) {
                compassUriBuilder.appendQueryParameter("authentication-agent", "android");
                compassUriBuilder.appendQueryParameter("style-context", "android");
            }
            compassUriBuilder.appendQueryParameter(getEventRedirectUriParam(), buildRedirectUrl());
        } else {
            compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_URL);
            compassUriBuilder.appendQueryParameter("redirect_uri", buildRedirectUrl());
        }

        String deviceId = PreferencesHelper.getDeviceId();
        compassUriBuilder.appendQueryParameter("device", deviceId);
        compassUriBuilder.appendQueryParameter("time", Long.toString(System.currentTimeMillis()));

        // choice=switch is sent when the caller asks for it or when an authenticated user already
        // has profiles; for example, a null choice with a stored token and profiles still yields
        // choice=switch.
        if ((choice != null && choice.compareTo("switch") == 0)
                || (isAuthenticated()
                && User.getInstance().hasUserProfiles())) {
            compassUriBuilder.appendQueryParameter("choice", "switch");
        }

        if (ApplicationSettings.isFeatureEnabled("login_inactivity_timeout")) {
            if(inactivityTimeout) {
                // Marks the log-in as caused by inactivity, and only while the inactivity feature
                // is on.
                compassUriBuilder.appendQueryParameter("logout", "inactivity");
            }
        }

        // Adds merge_token under the same condition as the implicit switch above.
        addRegCodeUserInfo(compassUriBuilder);

        return compassUriBuilder.toString();
    }

    /**
     * This don't need the event-specific parameters because the confirmation url
     * has everything needed in the path
     */
    public static String buildAuthConfirmationUrl(String regCode, String token) {
        // The path becomes <regCode>/confirm/<token> under the V3 log-in base, with no time
        // parameter.
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_LOGIN);
        compassUriBuilder.appendPath(regCode);
        compassUriBuilder.appendPath("confirm");
        compassUriBuilder.appendPath(token);
        compassUriBuilder.appendQueryParameter(getEventRedirectUriParam(), buildRedirectUrl());

        String deviceId = PreferencesHelper.getDeviceId();
        compassUriBuilder.appendQueryParameter("device", deviceId);

        if (ApplicationSettings.isFeatureEnabled("attendee_set_up")) {
            compassUriBuilder.appendQueryParameter("authentication-agent", "android");
            compassUriBuilder.appendQueryParameter("style-context", "android");
        }

        return compassUriBuilder.toString();
    }

    /**
     * Secure log-in endpoints take the hyphenated name; every event-aware URL builder calls this,
     * so the name matches the chosen endpoint.
     */
    public static String getEventRedirectUriParam() {
        if (ApplicationSettings.isFeatureEnabled("secure_login_flow")) {
            return "redirect-url";
        } else {
            return "redirect_uri";
        }
    }

    private static void addRegCodeUserInfo(CompassUriBuilder compassUriBuilder) {
        if(isAuthenticated() && User.getInstance().hasUserProfiles()) {
            // Sends the current local access token read from User.
            compassUriBuilder.appendQueryParameter("merge_token", getLocalAccessToken());
        }
    }

    /**
     * Sign-up targets the event endpoint and adds event_oid whenever an event is selected; unlike
     * buildAuthorizationUrl, it sends no device id.
     */
    public static String buildSignUpUrl() {
        CompassUriBuilder.UrlType urlType = CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_URL;
        String eventOid = Event.getSelectedEventOid();
        if (eventOid != null) {
            urlType = CompassUriBuilder.UrlType.V3_OAUTH_AUTHENTICATE_EVENT_URL;
        }

        CompassUriBuilder compassUriBuilder = new CompassUriBuilder(urlType);
        compassUriBuilder.appendQueryParameter("choice", "sign-up");
        compassUriBuilder.appendQueryParameter(getEventRedirectUriParam(), buildRedirectUrl());
        if (eventOid != null) {
            compassUriBuilder.appendQueryParameter("event_oid", eventOid);
        }

        compassUriBuilder.appendQueryParameter("time", Long.toString(System.currentTimeMillis()));

        if (ApplicationSettings.isFeatureEnabled("attendee_set_up")) {
            compassUriBuilder.appendQueryParameter("authentication-agent", "android");
            compassUriBuilder.appendQueryParameter("style-context", "android");
        }

        addRegCodeUserInfo(compassUriBuilder);

        return compassUriBuilder.toString();
    }

    public String buildLogOutUrl() {
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_LOGOUT_URL);
        return compassUriBuilder.toString();
    }

    /**
     * Callback URL passed as the redirect parameter in every log-in, sign-up and confirmation URL
     * built here.
     */
    protected static String buildRedirectUrl() {
        CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.NX_AUTHENTICATE_CALLBACK);
        return compassUriBuilder.toString();
    }

    protected String buildAccessTokenUrlWithHubCode(String oAuthCode) {
        if (oAuthCode == null) {
            return null;
        }
        // Returns null for a null code, which fetchAccessTokenWithHubCode treats as no request;
        // otherwise the URL carries the code, client and metric query parameters.
        final CompassUriBuilder compassUriBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_OAUTH_TOKEN_FETCH_URL);
        compassUriBuilder.appendQueryParameter("code", oAuthCode);
        compassUriBuilder.appendQueryParameter("client_id", "YOUR_CLIENT_ID");
        compassUriBuilder.appendQueryParameter("client_secret", "YOUR_CLIENT_SECRET");
        compassUriBuilder.appendQueryParameter("metric_id", AnalyticsEngine.getMetricId());

        return compassUriBuilder.toString();
    }

    /**
     * Blocking GET that returns the result as a string, or null when the code is null or the
     * client gives no result.
     */
    protected String fetchAccessTokenWithHubCode(String oAuthCode) {
        String accessTokenUrl = buildAccessTokenUrlWithHubCode(oAuthCode);
        if (accessTokenUrl != null) {
            CompassHttpResult accessTokenHttpResult = CompassHttpClient.getInstance().synchronousGet(accessTokenUrl);
            if (accessTokenHttpResult != null && accessTokenHttpResult.getResult() != null) {
                return accessTokenHttpResult.getResult().toString();
            }
        }
        return null;
    }

    // Pull "response_type" and "code" out of uri if it is of the form 
    // redirect_uri?response_type=code&code=<value>
    // Return "code" value if "response_type" is "code"
    protected String parseHubCodeFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String oAuthCode = null;
        String responseType = uri.getQueryParameter("response_type");
        // The comparison ignores case, so response_type=CODE also yields the code; any other type
        // gives null.
        if (responseType != null && responseType.equalsIgnoreCase("code")) {
            oAuthCode = uri.getQueryParameter("code");
        }
        return oAuthCode;
    }

    protected String parseEventOidFromUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        // The redirect carries the event under the key event, not event_oid as in the outgoing
        // URLs.
        return uri.getQueryParameter("event");
    }

    /**
     * With shouldSaveToken false, the body itself is returned as the token. With true, the whole
     * body is stored and then access_token is extracted; if parsing fails, the body stays saved
     * but null is returned.
     */
    protected String parseAccessToken(String accessTokenResponseBody, boolean shouldSaveToken) {
        String accessToken = null;
        if (accessTokenResponseBody != null) {
            if(shouldSaveToken) {
                try {
                    // Store full json token response
                    saveAccessToken(accessTokenResponseBody);
                    // Populate the username fields
                    User.getInstance().updateAppAccessTokenInfo();

                    //Retrieve just the access token
                    JSONObject accessTokenJson = new JSONObject(accessTokenResponseBody);
                    accessToken = accessTokenJson.getString("access_token");
                } catch (JSONException e) {
                    CCLogger.error("AuthenticationHelper: parseAccessToken failed " + e.getMessage());
                }
            } else {
                accessToken = accessTokenResponseBody;
            }
        }
        return accessToken;
    }

    public static void saveAccessToken(String tokenInfo) {
        User.getInstance().setAccessToken(tokenInfo);
    }

    public static void clearAccessToken() {
        // Deletes the stored setting named tokenInfo directly; nothing happens if it does not
        // exist.
        AppSetting tokenAppSetting = AppSetting.settingForName("tokenInfo");
        if (tokenAppSetting != null) {
            tokenAppSetting.delete();
        }
    }

    public static String getLocalAccessToken() {
        return User.getInstance().getAccessToken();
    }

    /**
     * Any non-empty stored token counts; no expiry is checked here.
     */
    public static boolean isAuthenticated() {
        String accessToken = getLocalAccessToken();
        return !TextUtils.isEmpty(accessToken);
    }

    /**
     * Clears local log-in data for the whole app, whereas logOutOfEvent below clears only the
     * given event.
     */
    public static void cleanupLogout() {
        new LogOutCleanupManager().clean();
    }

    public void logOutOfEvent(String eventOid) {
        new LogOutCleanupManager().clean(eventOid);
    }

    /**
     * Logs the metric, then runs the server log-out and local cleanup on a background task; the
     * delegate is told when it ends.
     */
    public static void logOut(final FragmentActivity fragmentActivity, final CleanupLogoutTaskDelegate delegate) {
        AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_LOGOUT);
        CleanupLogoutTask cleanupTask = new CleanupLogoutTask(fragmentActivity, delegate);
        AsyncTaskInstrumentation.execute(cleanupTask);
    }

    public static void redirectActivityToLoginPage(Context context, String nxUrlToOpenNext){
        // Stored here because the redirect below reads it into the intent extras.
        AuthenticationHelper.destinationUrl = nxUrlToOpenNext;
        redirectActivityToLoginPage(context, false, false);
    }

    /**
     * Begin the log in flow now.
     *
     * @param context Activity context that initiates the call.
     */
    public static void redirectActivityToLoginPage(Context context, boolean isSignUp, boolean isInactivityTimeout) {
        // The context is cast to Activity below, so it must be an Activity for the log-in screen
        // to be started for a result.
        if (context == null) {
            return;
        }

        if (!NetworkAvailabilityCheck.isNetworkAvailable()
                && !isInactivityTimeout) {  // If inactivity timeout reached, redirect to login page even if network unavailable.
            SimpleAlertDialogBuilder.showCheckConnectivityDialog(context);
            return;
        }

        String eventID = Event.getSelectedEventOid();
        String authActionStr = isSignUp ? "signup" : "login";

        Activity activity = (Activity)context;
        Intent intent = new Intent(activity, AuthenticationController.class);
        Bundle extras = new Bundle();
        extras.putString("auth_action", authActionStr);
        extras.putBoolean("inactivityTimeout", isInactivityTimeout);

        if (eventID != null) {
            extras.putString("event_oid", eventID);
            ActiveEventHelper.bundleActiveEvent(activity, extras);
        }
        extras.putString("nx_url_to_open_next", destinationUrl);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        activity.startActivityForResult(intent, 200);
        // Cleared after use so that a later redirect does not reopen the same URL.
        destinationUrl = "";
    }

    public static void redirectToLoginPage(String eventOid) {
        redirectToLoginPage(eventOid, null, false);
    }

    /**
     * Uses the application context, so it needs no Activity and skips the network check; the push
     * action and login_required flag travel in the extras to AuthenticationController.
     */
    public static void redirectToLoginPage(String eventOid, PushNotificationPostAction pushPostAction, boolean loginRequired) {
        Context app = ApplicationDelegate.getContext();

        Intent intent = new Intent(app, AuthenticationController.class);
        Bundle extras = new Bundle();
        extras.putString("auth_action", "login");
        extras.putString("event_oid", eventOid);
        ActiveEventHelper.bundleActiveEvent(app, extras);
        extras.putString("nx_url_to_open_next", destinationUrl);

        // Push Notification
        extras.putParcelable("pushNotificationPostAction", pushPostAction);
        extras.putBoolean("login_required", loginRequired);

        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Started from an application context.
        app.startActivity(intent);
        destinationUrl = "";
    }

    /**
     * An Attendee Hub app lists the user's own events only: without a log-in, the user is sent to the log-in page.
     * May be called off the main thread.
     */
    public static void checkLoginAndRedirectIfNecessary(final Activity activity) {
        if (ApplicationDelegate.isAttendeeHubApp() && !isAuthenticated() && activity != null && !activity.isFinishing()) {
            // The redirect is posted to the UI thread because this method may run in the
            // background.
            activity.runOnUiThread(() -> redirectActivityToLoginPage(activity, false, false));
        }
    }

    /**
     * Callers of this method: Any activity that needs to check to see if the client side inactivity limit is exceeded
     */
    public static void checkUserAccess(Activity activity){
       // A timeout redirects with isInactivityTimeout true, which skips the network check.
       // userTimedOut also clears the stored timestamp, so a second call right after returns
       // false.
       if (userTimedOut()){
            redirectActivityToLoginPage(activity, false, true);
        }
    }

    /**
     * Compares the stored inactivity timestamp of the selected event with now against the
     * event's inactivity limit. The stored timestamp is reset to 0 once it has been checked.
     * */
    public static boolean userTimedOut() {
        // Returns false without touching the timestamp when the feature is off, no event is
        // selected, the user is not authenticated, no timestamp was stored (0), or the event has
        // no limit.
        if(!ApplicationSettings.isFeatureEnabled("login_inactivity_timeout")) {
            return false;
        }
        Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent == null || !isAuthenticated()) {
            return false;
        } else {
            long currentActivityTimestamp = PreferencesHelper.getInactivityTimestampForEvent(selectedEvent.getOid());
            if (currentActivityTimestamp == 0){
                return false;
            }
            Long inactiveLimitSeconds = selectedEvent.getInactiveLimitSeconds();
            if (inactiveLimitSeconds == null) {
                return false;
            } else {
                // Reset Activity Timestamp
                PreferencesHelper.setInactivityTimestampForEvent(selectedEvent.getOid(), 0);
                boolean isTimedOut = false;
                long now = System.currentTimeMillis();
                long inactiveElapsedTime = now - currentActivityTimestamp;
                // Converts seconds to milliseconds. A limit of 900 s allows 900000 ms; a timestamp
                // 1000000 ms old times out, while one exactly 900000 ms old does not, because the
                // test is strictly greater.
                long inactiveAllowedTime = (inactiveLimitSeconds * 1000);
                if (inactiveElapsedTime > inactiveAllowedTime) {
                    isTimedOut = true;
                }
                return isTimedOut;
            }
        }
    }
    /**
     * @return true if critera are met to show the profile wizard login prompt
     *
     */
    public static boolean shouldShowProfileWizardLoginPrompt(String eventOid) {
        // True only when every condition holds; the user's opt-out preference is read for the
        // given eventOid, while the feature check uses the selected event.
        boolean loginPromptEnabled = false;
        Event selectedEvent = Event.getSelectedEvent();
        if (ApplicationSettings.isFeatureEnabled("attendee_set_up") &&
                selectedEvent != null &&
                selectedEvent.featureEnabled(Event.Feature.ATTENDEE_PROFILE_SETUP) &&
                !PreferencesHelper.getBooleanPreferenceForEvent(eventOid, PreferencesHelper.DO_NOT_SHOW_LOGIN_PROMPT_PAGE) && //Preference by user that disables the login prompt.
                !AuthenticationHelper.isAuthenticated() ) {
            loginPromptEnabled = true;
        }
        
        return loginPromptEnabled;
    }

    /**
     * Check the state of the custom_terms_and_conditions feature flag and determine if the user should be logged in to see
     * the terms and conditions for the selected event.
     *
     * @return boolean
     */
    public static boolean isUserRequiredToLogInForSelectedEvent() {
        Event selectedEvent = Event.getSelectedEvent();

        // Short-circuits, so a null selected event returns false before isLoginRequired is called.
        return ApplicationSettings.isFeatureEnabled("custom_terms_and_conditions") &&
                selectedEvent != null &&
                selectedEvent.isLoginRequired() &&
                !AuthenticationHelper.isAuthenticated();
    }
    
}
