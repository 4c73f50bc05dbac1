/*
 * Runs the app's account flows end to end under Robolectric against the Compass stub servers:
 * log-in and log-out from the directory's drawer, the choice of data center, token refresh and
 * expiry, the inactivity timeout, the profile page, the diagnostics screen's feature flags and
 * push subscriptions. Each test starts a fresh app with launch(), which first clears static
 * singletons that would otherwise carry over from the previous test. The @After method resets the
 * static state that launch() leaves alone. Robolectric's WebView loads no pages, so the helpers
 * post the forms to the servers over HttpURLConnection themselves. They then hand the redirect's
 * Location to the screen's WebViewClient. Background work is awaited with waitFor and
 * StartApp.settle, which keep the main looper running so results posted back are delivered.
 */
package com.pelnenix.bearing.client.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.DebugApplicationSettings;
import com.pelnenix.bearing.client.debug.DebugActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.DataCenterSwitchDialog;
import com.pelnenix.bearing.client.eventdirectory.controller.MyAccountFragment;
import com.pelnenix.bearing.client.global.controller.MyAccountController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.notifications.push.sns.SnsListenerService;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.stub.server.CompassStubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The account jobs from the app's start, against the Compass server stand-in (US data center on its default port,
 * EU on 47444, as settings.json has them). The log-in page can't run in Robolectric's WebView: the test posts the
 * user's credentials to the page the app loaded and hands the stand-in's redirect (Location) to the app's
 * WebViewClient, as the WebView would.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * This second server serves as the EU data center. The dialog's negative button sends the app
     * to it, as the data-center test checks.
     */
    private static final int EU_PORT = 47444;
    /**
     * Every log-in in this class posts this email. The name asserted on screen afterwards is the
     * one the servers return for this user.
     */
    private static final String ATTENDEE = "attendee@example.com";

    /**
     * Runs once for the whole class: both data centers get a server. The certificate is trusted
     * before any HTTPS request is made.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        CompassStubServer.trustServerCertificate();
        CompassStubServer.startShared(CompassStubServer.DEFAULT_PORT);
        CompassStubServer.startShared(EU_PORT);
    }

    @After
    public void resetAppState() {
        // state the app keeps in static fields, which outlive the test's application
        Event.setSelectedEvent((Event) null);
        // Back to the default data center, so the next test's requests go to DEFAULT_PORT even
        // after the EU test switched.
        PreferencesHelper.setSelectedAppDataCenter("us");
        // Tests that override feature flags would otherwise leave them overridden for the tests
        // that follow.
        DebugApplicationSettings.setOverrideFlags(false);
    }

    @Test
    public void logInShowsTheUserAndTheirNewPhotoOnTheAccountScreen() throws Exception {
        FragmentActivity directory = launch();
        StartApp.runJobs(); // the first-run work, after which the directory keeps the user up to date

        // The positive button keeps the default data center, so the user and token here belong to
        // the DEFAULT_PORT server.
        logIn(directory, AlertDialog.BUTTON_POSITIVE, ATTENDEE);

        List<String> texts = StartApp.texts(directory);
        assertTrue(texts.toString(), texts.contains("Sam Rivera"));
        assertTrue(texts.toString(), texts.contains(directory.getString(R.string.directory_side_nav_log_out)));
        assertTrue(AuthenticationHelper.isAuthenticated());

        // "Edit Profile Photo": a picture from the gallery is uploaded; the header shows it once the user is updated
        tapAccountItem(directory, directory.getString(R.string.settings_menu_edit_profile_photo));
        // The photo item starts a picker for a result. Its intent is needed to deliver the answer
        // back to that same request.
        Intent pick = shadowOf(directory).getNextStartedActivityForResult().intent;
        // The image is 64x64 and filled with one colour, so any pixel of the shown avatar can be
        // compared with it; the centre pixel is checked below.
        File photo = new File(directory.getCacheDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40, 160, 240));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the picker as a gallery would, with a file Uri of the image.
        shadowOf(directory).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        waitFor(() -> "Photo Updated".equals(ShadowToast.getTextOfLatestToast()));
        // Moves the looper's clock a minute ahead, so the directory's periodic update of the user
        // runs now instead of in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1)); // the directory's update of the user
        View avatar = directory.findViewById(R.id.cc_my_account_icon_async);
        // The avatar loads asynchronously, so each poll redraws it into a bitmap until its centre
        // pixel shows the uploaded colour.
        waitFor(() -> {
            Bitmap shown = Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888);
            avatar.draw(new Canvas(shown));
            return avatar.isShown() && shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2) == Color.rgb(40, 160, 240);
        });
    }

    @Test
    public void logOutClearsTheUserAndEndsTheSession() throws Exception {
        FragmentActivity directory = launch();
        logIn(directory, AlertDialog.BUTTON_POSITIVE, ATTENDEE);
        // The token gets 200 before the log-out. The same token getting 401 afterwards shows the
        // server ended the session, not just the app forgetting the token.
        String token = AuthenticationHelper.getLocalAccessToken();
        assertEquals(200, status("https://localhost:" + CompassStubServer.DEFAULT_PORT + "/oauth/user.json", token));

        tapAccountItem(directory, directory.getString(R.string.directory_side_nav_log_out));
        // Log-out's work runs in the background; settle lets its results post back before the
        // checks.
        StartApp.settle(5000);

        assertFalse(AuthenticationHelper.isAuthenticated());
        List<String> texts = StartApp.texts(directory);
        assertFalse(texts.toString(), texts.contains("Sam Rivera"));
        assertTrue(texts.toString(), texts.contains(directory.getString(R.string.login_title)));
        assertEquals(401, status("https://localhost:" + CompassStubServer.DEFAULT_PORT + "/oauth/user.json", token));
    }

    @Test
    public void choosingTheOtherDataCenterSendsTheNextRequestsToItsHosts() throws Exception {
        FragmentActivity directory = launch();

        // The negative button picks the other data center. The log-in screen's loaded URL then
        // shows which server served the page.
        Activity login = logIn(directory, AlertDialog.BUTTON_NEGATIVE, ATTENDEE);

        // The encoded authority is host:port, so the port alone tells the two servers apart, e.g.
        // localhost:47444 for EU.
        assertEquals("localhost:" + EU_PORT, Uri.parse(loadedUrl(login)).getEncodedAuthority());
        assertEquals("eu", PreferencesHelper.getSelectedAppDataCenter());
        List<String> texts = StartApp.texts(directory);
        assertTrue(texts.toString(), texts.contains("Sam Rivera"));
        assertTrue(texts.toString(), texts.contains(directory.getString(R.string.my_account_data_center_notice)));
        // the token is the EU server's: the US server doesn't know it
        assertEquals(200, status("https://localhost:" + EU_PORT + "/oauth/user.json", AuthenticationHelper.getLocalAccessToken()));
        assertEquals(401, status("https://localhost:" + CompassStubServer.DEFAULT_PORT + "/oauth/user.json", AuthenticationHelper.getLocalAccessToken()));
    }

    @Test
    public void anExpiringAccessTokenIsRefreshed() throws Exception {
        launch();
        // true turns on the secure log-in flow for this event before logging in.
        String eventOid = logInToEvent("EVTdevcon30", true);
        // Only the access token is back-dated. The refresh token stays valid, so the app can
        // refresh instead of sending the user to log in.
        expireTokens(eventOid, false);
        String oldToken = AuthenticationHelper.getLocalAccessToken();

        CheckAccessTokenExpiry.checkWhileOnline(); // as on opening the event
        // The refresh runs in the background; the local token changing is the sign that it has
        // completed.
        waitFor(() -> !oldToken.equals(AuthenticationHelper.getLocalAccessToken()));

        // The refresh has to keep the selected event as it was.
        assertEquals(eventOid, Event.getSelectedEventOid());
        String newToken = AuthenticationHelper.getLocalAccessToken();
        assertEquals(200, status("https://localhost:" + CompassStubServer.DEFAULT_PORT + "/oauth/user.json", newToken));
        assertFalse(User.getInstance().getAccessTokenInfo().isAccessTokenExpired());
    }

    @Test
    public void anEndedSessionSendsTheUserBackToLogIn() throws Exception {
        // settings.json as shipped: the server ends the session, the app's next request (the directory's update
        // of the user, each minute) is answered 401
        FragmentActivity directory = launch();
        StartApp.runJobs(); // the first-run work, after which the directory keeps the user up to date
        logIn(directory, AlertDialog.BUTTON_POSITIVE, ATTENDEE);
        // The log-in started a screen of its own. Clearing it makes the next started activity
        // peeked below the one the ended session leads to.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the log-in's own screen
        endSession(AuthenticationHelper.getLocalAccessToken());
        // Jumps a minute ahead so the directory's periodic update of the user runs and is answered
        // 401.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        assertFalse(AuthenticationHelper.isAuthenticated());
        List<String> texts = StartApp.texts(directory);
        assertFalse(texts.toString(), texts.contains("Sam Rivera"));
        assertTrue(texts.toString(), texts.contains(directory.getString(R.string.login_title)));
        Intent appLogin = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthenticationController.class.getName(), appLogin.getComponent().getClassName());

        // the secure log-in flow: the refresh token has expired
        String eventOid = logInToEvent("EVTdevcon30", true);
        // Both tokens are back-dated, so no refresh is possible. The check is expected to log the
        // user out and start the log-in screen for the same event.
        expireTokens(eventOid, true);

        CheckAccessTokenExpiry.checkWhileOnline();
        waitFor(() -> !AuthenticationHelper.isAuthenticated()
                && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(login);
        assertEquals(AuthenticationController.class.getName(), login.getComponent().getClassName());
        assertEquals(eventOid, login.getStringExtra("event_oid"));
    }

    @Test
    public void anInactiveUserHasToLogInAgain() throws Exception {
        FragmentActivity directory = launch();
        // Overrides count only while overriding is switched on; resetAppState switches it off
        // after the test.
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("login_inactivity_timeout", true);
        logInToEvent("EVTretail31", false);

        // A minute of inactivity: the test expects this to be within the timeout.
        PreferencesHelper.setInactivityTimestampForEvent("EVTretail31", System.currentTimeMillis() - 60 * 1000);
        assertFalse(AuthenticationHelper.userTimedOut());

        // 901 seconds: the test expects this to be past the timeout, so checkUserAccess starts the
        // log-in screen with inactivityTimeout set and resets the stored timestamp to 0.
        PreferencesHelper.setInactivityTimestampForEvent("EVTretail31", System.currentTimeMillis() - 901 * 1000);
        AuthenticationHelper.checkUserAccess(directory);

        Intent login = shadowOf(directory).getNextStartedActivityForResult().intent;
        assertTrue(login.getBooleanExtra("inactivityTimeout", false));
        assertEquals(0, PreferencesHelper.getInactivityTimestampForEvent("EVTretail31"));
    }

    @Test
    public void theProfilePageSavesTheUsersChanges() throws Exception {
        FragmentActivity directory = launch();
        DebugApplicationSettings.setOverrideFlags(true);
        DebugApplicationSettings.overrideFeatureFlag("attendee_profile", true);
        logInToEvent("EVTdevcon30", false);

        // The activity the started intent reaches is found with resolveActivity, which works
        // whether or not the intent names a component.
        new IntentBuilder().showProfileSettings(null, null, directory); // "Edit" of the user's "Me" screen
        Intent intent = shadowOf(directory).getNextStartedActivity();
        assertEquals(MyAccountController.class.getName(), directory.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Activity profile = Robolectric.buildActivity(MyAccountController.class, intent).setup().get();
        String page = loadedUrl(profile);
        String cookie = CookieManager.getInstance().getCookie(page); // what the WebView sends with the page

        // A form post carrying the WebView's cookie, so the server sees it as the profile page's
        // own session. Redirects are not followed so the Location can go to the WebViewClient.
        HttpURLConnection post = (HttpURLConnection) new URL(page).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Cookie", cookie);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write("display_name=Sam+R.".getBytes(StandardCharsets.UTF_8));
        }
        // 302: the server took the form and redirects.
        assertEquals(302, post.getResponseCode());
        WebView webView = profile.findViewById(R.id.embedded_web_view);
        // true means the client handled the redirect itself; the profile screen is expected to
        // finish on it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, post.getHeaderField("Location")));

        assertTrue(profile.isFinishing());
        // A new GET with the same cookie reads the page back; the saved name must now be the
        // field's value.
        HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
        get.setRequestProperty("Cookie", cookie);
        try (InputStream in = get.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            assertTrue(out.toString("UTF-8").contains("value=\"Sam R.\""));
        }
    }

    @Test
    public void theDiagnosticsListOpensAndOverridesFeatureFlags() throws Exception {
        Activity directory = launch();
        Intent debug = new IntentBuilder().buildBaseActivityIntentFromNxUrl(directory, "nx://debug");
        assertEquals(DebugActivity.class.getName(),
                directory.getPackageManager().resolveActivity(debug, 0).activityInfo.name);

        Activity diagnostics = Robolectric.buildActivity(DebugActivity.class, debug).setup().get();
        StartApp.settle(2000);
        List<String> texts = StartApp.texts(diagnostics);
        assertTrue(texts.toString(), texts.contains(diagnostics.getString(R.string.cc_release_version)));

        ListView list = findList(diagnostics.getWindow().getDecorView());
        // The feature-flags item starts another DebugActivity, built below from the started
        // intent.
        clickItemTitled(list, diagnostics.getString(R.string.diagnostic_tools_admin_tools_feature_flags));
        Intent flagsIntent = shadowOf(diagnostics).getNextStartedActivity();
        Activity flags = Robolectric.buildActivity(DebugActivity.class, flagsIntent).setup().get();
        StartApp.settle(1000);
        // Overriding is switched on first. The "game" switch is expected to show the flag on, and
        // tapping it turns the override off, which isFeatureEnabled then reflects.
        findSwitch(flags.getWindow().getDecorView(), "Override feature flags").performClick();
        Switch game = findSwitch(flags.getWindow().getDecorView(), "game");
        assertTrue(game.isChecked());
        game.performClick();

        assertFalse(ApplicationSettings.isFeatureEnabled("game"));
    }

    @Test
    public void aPushForASubscribedEventIsShown() throws Exception {
        launch();
        NotificationSyncHelper.registerForEventNotifications("EVTdevcon30"); // as on downloading the event
        // Registration runs in the background; waitFor drives the looper until it reports done.
        waitFor(NotificationSyncHelper::hasRegisteredForPush);
        String token = PreferencesHelper.getPushToken();
        // The server lists the device tokens subscribed to the event, and the app's push token
        // must be among them.
        String subscriptions = get("https://localhost:" + CompassStubServer.DEFAULT_PORT
                + "/notifications/subscriptions?event_oid=EVTdevcon30");
        assertTrue(subscriptions, new JSONObject(subscriptions).getJSONArray("device_tokens").toString().contains(token));

        deliverPush("EVTdevcon30", "Keynote moved to Hall B");

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification, shown with the push's message; the message is also stored as
        // the event's last push.
        assertEquals(1, shown.size());
        assertEquals("Keynote moved to Hall B", shadowOf(shown.get(0)).getContentText().toString());
        assertEquals("Keynote moved to Hall B", PreferencesHelper.getLastPushNotification("EVTdevcon30").getMessage());

        // a push of an event the device did not subscribe to is not shown
        deliverPush("EVTretail31", "Not for you");
        // Still one: the count includes the notification shown earlier, so nothing new was added.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void optingOutOfPushEndsTheSubscriptions() throws Exception {
        launch();
        NotificationSyncHelper.registerForEventNotifications("EVTmedsum31");
        waitFor(NotificationSyncHelper::hasRegisteredForPush);
        String url = "https://localhost:" + CompassStubServer.DEFAULT_PORT + "/notifications/subscriptions?event_oid=EVTmedsum31";

        NotificationSyncHelper.enablePushNotifications(false);
        // The event's subscription list on the server becomes empty once the opt-out reaches it.
        waitFor(() -> get(url).contains("[]"));

        deliverPush("EVTmedsum31", "Welcome");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // After opting out, a push for the formerly subscribed event shows nothing.
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    // ---------------------------------------------------------------------------------------------------------

    private static FragmentActivity launch() throws ReflectiveOperationException {
        // a new app process: none of the last test's app's singletons (static, they outlive the test's application):
        // its User, and its StorageManager with the databases of that app's files open; FileProvider's paths of them
        for (Class<?> singleton : new Class<?>[] {User.class, StorageManager.class}) {
            // Each singleton keeps its instance in a private static field named instance. Setting
            // it to null makes the app build new ones for this test's application.
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // FileProvider keeps its path tables in a static map; clearing it makes them rebuilt for
        // this test's app files.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // StartApp.launch also clears JobIntentService's static enqueuers. The cast throws
        // ClassCastException if the launcher activity is not a FragmentActivity.
        return (FragmentActivity) StartApp.launch();
    }

    /**
     * Logs in as the user from the account screen of the directory's drawer: "Log In", the data center's button,
     * then the stand-in's log-in page. @return the log-in screen
     */
    private static Activity logIn(FragmentActivity directory, int dataCenterButton, String email) throws Exception {
        // "Log In" opens the data-center dialog; settle lets its fragment transaction run.
        tapAccountItem(directory, directory.getString(R.string.login_title));
        StartApp.settle(1000);
        DataCenterSwitchDialog dialog = null;
        // If several DataCenterSwitchDialog fragments are present, the last one in the list is
        // used.
        for (Fragment fragment : directory.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DataCenterSwitchDialog) {
                dialog = (DataCenterSwitchDialog) fragment;
            }
        }
        assertNotNull("data center dialog", dialog);
        ((AlertDialog) ((DialogFragment) dialog).getDialog()).getButton(dataCenterButton).performClick();
        StartApp.settle(1000);

        // The dialog's button starts the log-in screen for a result from the directory.
        Intent intent = shadowOf(directory).getNextStartedActivityForResult().intent;
        assertEquals(AuthenticationController.class.getName(), intent.getComponent().getClassName());
        return completeLogIn(Robolectric.buildActivity(AuthenticationController.class, intent).setup().get(), email);
    }

    /** The user logs in on the page the log-in screen loaded; its redirect goes to the screen's WebViewClient. */
    private static Activity completeLogIn(Activity login, String email) throws Exception {
        // The WebView was only asked to load this URL. Posting the credentials there returns the
        // redirect that the page would have made.
        String redirect = postCredentials(loadedUrl(login), email);
        WebView webView = login.findViewById(R.id.embedded_web_view);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        // The screen finishes once it has dealt with the redirect; waitFor keeps the looper
        // running in the meantime.
        waitFor(login::isFinishing);
        StartApp.settle(2000);
        return login;
    }

    /**
     * Opens the event (selects it as the directory does on opening) and logs in to it as the app does when the
     * event asks for it: the log-in screen for the event, the stand-in's log-in page.
     */
    private static String logInToEvent(String eventOid, boolean secureLoginFlow) throws Exception {
        if (secureLoginFlow) {
            DebugApplicationSettings.setOverrideFlags(true);
            DebugApplicationSettings.overrideFeatureFlag("secure_login_flow", true);
        }
        String base = "https://localhost:" + CompassStubServer.DEFAULT_PORT;
        // The event's JSON comes from the server's event endpoint and is selected as the directory
        // does on opening it.
        Event.setSelectedEvent(Event.fromJSON(new JSONObject(get(base + "/client/v3/events/" + eventOid)).getJSONObject("event")));
        // The log-in screen is started from the application, so it is read from the application's
        // started activities rather than an activity's.
        AuthenticationHelper.redirectToLoginPage(eventOid);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(eventOid, intent.getStringExtra("event_oid"));
        completeLogIn(Robolectric.buildActivity(AuthenticationController.class, intent).setup().get(), ATTENDEE);
        // The log-in must leave the user authenticated in this event, not just in the app.
        assertTrue(User.getInstance().isAuthenticatedInEvent(eventOid));
        return eventOid;
    }

    /** An hour later: the event's access token has expired (and the refresh token too, if asked). */
    private static void expireTokens(String eventOid, boolean refreshTokenToo) throws Exception {
        // A copy of the stored token info with its expiry one second in the past, so it reads as
        // expired at once.
        JSONObject token = new JSONObject(User.getInstance().getAccessTokenInfo().toString());
        token.put("accessTokenExpiry", System.currentTimeMillis() - 1000);
        if (refreshTokenToo) {
            token.put("refreshTokenExpiry", System.currentTimeMillis() - 1000);
        }
        // Saved through the same call the secure log-in uses, replacing the stored token info for
        // the event.
        User.getInstance().saveAccessTokenFromSecureLogin(token.toString(), eventOid);
    }

    /** The server ends the session of the token (as a log-out elsewhere does). */
    private static void endSession(String accessToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost:" + CompassStubServer.DEFAULT_PORT + "/oauth/logout").openConnection();
        connection.setRequestMethod("POST");
        // The server ends the session of the token sent in this header; 200 confirms that it did.
        connection.setRequestProperty("Access-Token", accessToken);
        assertEquals(200, connection.getResponseCode());
    }

    private static void deliverPush(String eventOid, String message) {
        Intent push = new Intent(RuntimeEnvironment.getApplication(), SnsListenerService.class)
                .putExtra("event_oid", eventOid).putExtra("message", message).putExtra("oid", "PSH" + message.hashCode());
        // create then startCommand(0, 1) runs the listener as a started service with start id 1.
        // settle lets the work it posts run.
        Robolectric.buildService(SnsListenerService.class, push).create().startCommand(0, 1);
        StartApp.settle(500);
    }

    /** Opens the directory's drawer (the account screen) and taps the item. */
    private static void tapAccountItem(FragmentActivity directory, String title) {
        ((DrawerLayout) directory.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // The drawer opens without animation; settle lets it lay out so the account fragment's
        // list is filled.
        StartApp.settle(500);
        MyAccountFragment account = (MyAccountFragment) directory.getSupportFragmentManager().findFragmentById(R.id.my_account_fragment);
        clickItemTitled(account.getListView(), title);
    }

    private static void clickItemTitled(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no convertView, so items outside the
            // visible part are found too. The click goes through performItemClick, as a tap would.
            View row = list.getAdapter().getView(i, null, list);
            if (findText(row, title)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // The item count in the message tells an empty list apart from a wrong title.
        throw new AssertionError("no item " + title + " (" + list.getAdapter().getCount() + " items)");
    }

    private static boolean findText(View view, String text) {
        // contentEquals compares against the CharSequence directly, so styled text matches its
        // plain characters.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (findText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Depth-first search that returns the first ListView found, or null if there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search that matches a Switch by its own label text, returning the first match or
     * null.
     */
    private static Switch findSwitch(View view, String label) {
        if (view instanceof Switch && label.contentEquals(((Switch) view).getText())) {
            return (Switch) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                Switch found = findSwitch(((android.view.ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The WebView's shadow only records the last URL it was asked to load. The tests then fetch
     * that URL or post to it themselves.
     */
    private static String loadedUrl(Activity webActivity) {
        WebView webView = webActivity.findViewById(R.id.embedded_web_view);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Posts the user's email and password to the log-in page; @return where the page redirects to */
    private static String postCredentials(String pageUrl, String email) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // The form-encoded email followed by a fixed password.
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=bearing").getBytes(StandardCharsets.UTF_8));
        }
        // With redirects not followed, a 302 is returned as is and its Location header carries the
        // redirect target.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(20000);   // a stand-in that doesn't answer fails the test, not the run
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString("UTF-8");
            }
        } catch (IOException e) {
            // Wrapped as an unchecked exception so the method can be used inside lambdas and
            // conditions.
            throw new IllegalStateException(url, e);
        }
    }

    private static int status(String url, String accessToken) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Access-Token", accessToken);
        // getResponseCode returns the status for 401 as well, where reading the body would throw.
        return connection.getResponseCode();
    }

    /**
     * Unlike Supplier it may throw, so conditions can make HTTP requests.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    /** Drives the main looper until the condition holds (background work of the app posting back). */
    private static void waitFor(Condition condition) throws Exception {
        // 20 seconds at most; each failed check settles the looper for about 100 ms before trying
        // again.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            // Fails the test with "timed out" instead of looping for ever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            StartApp.settle(100);
        }
    }
}
