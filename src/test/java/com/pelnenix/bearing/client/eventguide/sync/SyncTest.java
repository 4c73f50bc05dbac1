/*
 * Drives the whole app under Robolectric against a local HTTPS server on
 * CompassStubServer.DEFAULT_PORT. Each test opens the event from the directory as a user would,
 * changes rows or flags through the server's /admin paths, restarts the SynchronizationClient, and
 * polls until the local database, the server's user data or a broadcast flag shows the expected
 * result. The helpers share no instance state; the server is started before each test and its
 * admin changes are undone after it. Waits are done by polling with StartApp.settle, each with a
 * time limit, and a timed-out wait fails with the screen's texts.
 */
package com.pelnenix.bearing.client.eventguide.sync;

import static com.pelnenix.bearing.StartApp.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ServiceHost;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Rating;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.net.httpclient.CachedHttpRetry;
import com.pelnenix.stub.server.CompassStubServer;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.util.testing.CCSyncTimeStampStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Down sync and up sync of an opened event (EVTdevcon30 of the server stand-in), from the app's start: changes made
 * on the server show after a sync, a bookmark and a rating made while the server can't be reached get there with
 * the next up sync, and so does a changed rating; then the rules they rest on: the big sync the server asks for, the kept time of the last down sync.
 * The guide starts the sync when it opens; a test that wants one more pass now stops and starts it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SyncTest {
    private static final String EVENT = "Bearing Developer Conference 2030";
    private static final String EVENT_OID = "EVTdevcon30";
    private static final String SESSION = "EVTdevcon30-ses1";
    private static final String OTHER_SESSION = "EVTdevcon30-ses2";
    private static final String PERSON = "EVTdevcon30-per2";
    /**
     * Base URL of every call. It is HTTPS, so the server's certificate is trusted in startServer
     * before any request is made.
     */
    private static final String SERVER = "https://localhost:" + CompassStubServer.DEFAULT_PORT;

    @Before
    public void startServer() throws Exception {
        // Must run before any HTTPS call to SERVER, whether from the test or from the app.
        CompassStubServer.trustServerCertificate();
        CompassStubServer.startShared(CompassStubServer.DEFAULT_PORT);
    }

    @After
    public void undoServerChanges() throws Exception {
        // Sync is stopped first, so no pass runs against the server while its state is being
        // reset.
        SynchronizationClient.getInstance().stopSync();
        // Undoes the offline step of the bookmark test, so the next test starts with a reachable
        // server.
        call("DELETE", "/admin/unreachable", null, null);
        call("POST", "/admin/events/" + EVENT_OID + "/full_database", null, null);   // the rows as the data folder has them
        // The DELETE on the same path follows the POST, so the full-database request is not left
        // behind for the next test.
        call("DELETE", "/admin/events/" + EVENT_OID + "/full_database", null, null);
    }

    @Test
    public void serverChangesShowInTheOpenedEventAfterASync() throws Exception {
        Activity guide = openEvent();
        // Baseline values from the downloaded event, so the later asserts prove that the sync
        // changed them.
        assertEquals("Opening keynote", SyncObject.findFirstByOid(Session.class, SESSION).getName());
        assertNotNull(SyncObject.findFirstByOid(Person.class, PERSON));

        // Two server-side changes: one column of a session is updated and one person is deleted,
        // since null columns make change send a DELETE.
        change("activities/" + SESSION, "{\"name\":\"Opening keynote (new room)\"}");
        change("people/" + PERSON, null);
        downSync(guide);

        assertEquals("Opening keynote (new room)", SyncObject.findFirstByOid(Session.class, SESSION).getName());
        // The person deleted on the server is no longer found locally by its OID.
        assertNull(SyncObject.findFirstByOid(Person.class, PERSON));
    }

    @Test
    public void bookmarkAndRatingMadeOfflineReachTheServerWithTheNextUpSync() throws Exception {
        Activity guide = openEvent();
        // Logging in comes first because the user's bookmarks and ratings on the server are read
        // with the access token that the login stores.
        logIn();
        Activity session = open(guide, "nx://detail?tableName=activities&oid=" + OTHER_SESSION);
        // The rating bar exists only once the detail has loaded, so the test waits for it before
        // looking up the view.
        until(session, () -> session.findViewById(R.id.view_session_detail_main_ratingbar) != null);
        RatingBar stars = session.findViewById(R.id.view_session_detail_main_ratingbar);
        // Both sides go offline together: the device reports no network and the server refuses the
        // app's requests.
        setOnline(false);
        call("POST", "/admin/unreachable", null, null);

        background(() -> new BookmarkHelper().bookmarkSingle("activities", OTHER_SESSION));   // the detail's bookmark button
        // Exactly one cached request for the event: the bookmark's, queued for retry instead of
        // sent.
        until(guide, () -> CachedHttpRetry.entries(RuntimeEnvironment.getApplication(), EVENT_OID).size() == 1);
        assertTrue(Bookmark.isBookmark("activities", OTHER_SESSION));
        rate(stars, 4);
        // The rating is stored locally even while offline.
        until(guide, () -> Rating.findRatingWithTableNameAndEntityOid("activities", OTHER_SESSION) != null);

        setOnline(true);
        call("DELETE", "/admin/unreachable", null, null);
        // Checked before the restart, so the wait below proves that the bookmark arrived with that
        // up sync and not earlier.
        assertFalse(serverBookmarks().contains(OTHER_SESSION));
        SynchronizationClient.getInstance().stopSync();   // the next up sync
        SynchronizationClient.getInstance().startSync(0);

        until(guide, () -> serverBookmarks().contains(OTHER_SESSION));
        until(guide, () -> "4".equals(serverRating(OTHER_SESSION)));
        // An empty retry cache shows that the queued bookmark was sent and removed.
        until(guide, () -> CachedHttpRetry.entries(RuntimeEnvironment.getApplication(), EVENT_OID).isEmpty());

        rate(stars, 2);   // the user changes the rating
        // The same stop and start forces another up sync, which has to carry the changed rating of
        // 2.
        SynchronizationClient.getInstance().stopSync();
        SynchronizationClient.getInstance().startSync(0);
        until(guide, () -> "2".equals(serverRating(OTHER_SESSION)));
    }

    // ---- the rules the jobs rest on

    @Test
    public void serverAskingForTheFullDatabaseGetsABigSyncThenTheDownSyncGoesOn() throws Exception {
        Activity guide = openEvent();
        change("activities/" + SESSION, "{\"name\":\"Opening keynote (new room)\"}");
        // A first down sync before the big sync, so the session shows the server change that the
        // rebuild will undo.
        downSync(guide);
        assertEquals("Opening keynote (new room)", SyncObject.findFirstByOid(Session.class, SESSION).getName());

        SynchronizationClient client = SynchronizationClient.getInstance();
        List<String> states = new ArrayList<>();   // each state, with B while the client is in a big sync
        // The observer runs on each state change and reads isBigSyncing at that moment, so the B
        // suffix tells whether a big sync was active at that state.
        client.getSyncHandler().getObservable().addObserver((observable, data) ->
                states.add(((SyncObservable) observable).getSyncState() + (client.isBigSyncing() ? "B" : "")));
        // Registered before the restart, so the success broadcast cannot arrive unobserved.
        AtomicBoolean succeeded = receive("com.pelnenix.synchronizationClient.success");
        Thread.sleep(1100);   // the server's times are to the second
        call("POST", "/admin/events/" + EVENT_OID + "/full_database", null, null);   // rebuilt from its data folder
        // The restart starts the down sync that meets the server's full-database request.
        client.stopSync();
        client.startSync(0);

        until(guide, succeeded::get);
        // The session again shows its name from the rebuilt server data, so the local rows came
        // from the big sync.
        assertEquals("Opening keynote", SyncObject.findFirstByOid(Session.class, SESSION).getName());
        assertFalse(client.isBigSyncing());
        assertNotNull(CCSyncTimeStampStore.getInstance().getBigSyncTimeStamp());
        // 1: down sync running; 2, 3, 4: big sync downloading, unpacking, cleaning up (the client stopped the down
        // sync at 2); 0 with the new database's tables: done, the down sync goes on
        String seen = String.join(" ", states);
        // The pattern needs a 1, then later 2, 3B, 4B and 0B in that order; for example "1 2 3B 4B
        // 0B 1 0" matches.
        assertTrue(seen, seen.matches("(.* )?1 .*\\b2 .*3B .*4B .*0B.*"));
        // Waits for the resumed down sync: a 1 after the first 4B, and a last state of 0 without
        // B, meaning the big sync is over.
        until(guide, () -> states.lastIndexOf("1") > states.indexOf("4B") && states.get(states.size() - 1).equals("0"));
        assertEquals(seen, 1, java.util.Collections.frequency(states, "2"));   // once: the server is not asked again
    }

    @Test
    public void lastDownSyncTimeIsKeptSoTheNextSyncBringsOnlyNewerChanges() throws Exception {
        Activity guide = openEvent();
        change("activities/" + SESSION, "{\"name\":\"Opening keynote (new room)\"}");
        // The test's own time of the server change, taken right after the change call returns.
        Date changed = new Date();
        Thread.sleep(1100);   // the server's times are to the second
        downSync(guide);
        // The kept time is read back from the event settings, where it is stored as a string.
        Date lastDownSync = DateUtility.stringToDate(EventSetting.settingValueForName("lastDownSyncUTC"));
        // The change's time is cut to the whole second before comparing. With changed at
        // 12:00:05.730 the bound becomes 12:00:05.000, so a kept time of 12:00:05 passes.
        assertTrue(lastDownSync + " after " + changed, lastDownSync.getTime() >= changed.getTime() - changed.getTime() % 1000);

        background(() -> {   // the row as the device has it, changed here only
            Session session = SyncObject.findFirstByOid(Session.class, SESSION);
            session.put("name", "Kept on the device");
            return session.save();
        });
        // After the kept time, only the other session changes on the server.
        change("activities/" + OTHER_SESSION, "{\"name\":\"Closing panel\"}");
        downSync(guide);

        assertEquals("Closing panel", SyncObject.findFirstByOid(Session.class, OTHER_SESSION).getName());
        // The local edit survives the second down sync, because the first session did not change
        // on the server after the kept time.
        assertEquals("Kept on the device", SyncObject.findFirstByOid(Session.class, SESSION).getName());
    }

    // ---- the app's start and the user's steps

    /** The app from its launcher; the user downloads the event in the directory; it opens: its guide. */
    private static Activity openEvent() throws Exception {
        Activity directory = StartApp.launch();
        // Runs the jobs queued at launch before the test waits for the event list.
        ServiceHost.runEnqueuedJobs();
        until(directory, () -> find(directory.getWindow().getDecorView(), EVENT) != null);
        // Bound before the click that starts the download.
        ServiceHost.bind(EventDownloadService.class);
        View row = find(directory.getWindow().getDecorView(), EVENT);
        // Climbs from the title's TextView to the first clickable ancestor, which is the row that
        // takes the click.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Activity current = directory;
        // One minute is allowed for downloading and opening together; each pass lets the app work
        // 200 ms and moves the main looper's clock on by 200 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!(current instanceof EventGuideController)) {
            assertTrue("the event did not open; at " + current, System.currentTimeMillis() < end);
            StartApp.settle(200);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));   // the app's clock goes on
            // Robolectric only records started activities, so the test builds each one itself and
            // follows the chain until an EventGuideController is reached.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                ComponentName component = next.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
                // setup() takes the activity through its lifecycle to resumed, so it can start the
                // next activity in turn.
                current = Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), next).setup().get();
            }
        }
        return current;
    }

    /** Follows the nx:// link from the activity, as the guide's links do: the page it opens. */
    private static Activity open(Activity from, String nxUrl) {
        from.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(from, nxUrl));
        // The intent recorded by the startActivity above; nothing launches it, so it is resolved
        // to a class and built here.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ComponentName component = next.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        Activity page = Robolectric.buildActivity(StartApp.activityClass(component.getClassName()), next).setup().get();
        // Two seconds let the page load its data before the test reads its views.
        StartApp.settle(2000);
        return page;
    }

    /** The user taps the star (1 to 5) of the rating bar. */
    private static void rate(RatingBar stars, int star) {
        // x is the middle of the chosen star within the padding. With width 500, no padding and 5
        // stars, star 4 gives 500 * 3.5 / 5 = 350.
        float x = stars.getPaddingLeft() + (stars.getWidth() - stars.getPaddingLeft() - stars.getPaddingRight()) * (star - 0.5f) / stars.getNumStars();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same x make a tap, and the bar sets its rating from the touch
        // position.
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, stars.getHeight() / 2f, 0));
        stars.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, stars.getHeight() / 2f, 0));
        StartApp.settle(500);
        assertEquals(star, (int) stars.getRating());
    }

    /** One down sync pass, as the guide starts it; returns when it is finished. */
    private static void downSync(Activity activity) throws Exception {
        // The receiver is registered before the restart, since the broadcast could otherwise come
        // before polling starts.
        AtomicBoolean finished = receive("com.pelnenix.downsync.finished");
        SynchronizationClient.getInstance().stopSync();
        SynchronizationClient.getInstance().startSync(0);
        until(activity, finished::get);
    }

    /** The user logs in on the event's login page (as its web view would) and the app takes the answer. */
    private static void logIn() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(AuthenticationHelper.buildAuthorizationUrl(null, EVENT_OID, false)).openConnection();
        // Redirects are not followed, so the Location header, which is the URI the login answers
        // with, can be read and handed to the app.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode("attendee@example.com", "UTF-8") + "&password=bearing").getBytes(StandardCharsets.UTF_8));
        }
        Uri loggedIn = Uri.parse(connection.getHeaderField("Location"));
        // The app takes the URI on a background thread and must report success.
        assertTrue(background(() -> new AuthenticationHelper().authenticateWithHubResponseUri(loggedIn)));
    }

    /** A change of the event's content on the server: the row's changed columns, or null to delete the row. */
    private void change(String row, String columns) throws Exception {
        call(columns != null ? "PUT" : "DELETE", "/admin/events/" + EVENT_OID + "/" + row, columns, null);
    }

    private static String serverBookmarks() {
        // The raw response body; callers only check whether it contains a session's OID.
        return call("GET", "/client/v3/user/events/" + EVENT_OID + "/bookmarks", null, User.getInstance().getAccessToken());
    }

    /** The user's rating of the session on the server, null if it has none. */
    private static String serverRating(String sessionOid) {
        try {
            JSONArray ratings = new JSONArray(call("GET", "/client/v3/user/events/" + EVENT_OID + "/ratings", null, User.getInstance().getAccessToken()));
            for (int i = 0; i < ratings.length(); i++) {
                // Each item wraps its data in a rating object. optString gives an empty string for
                // a missing field, so an item without entity_oid never matches.
                JSONObject rating = ratings.getJSONObject(i).getJSONObject("rating");
                if (sessionOid.equals(rating.optString("entity_oid"))) {
                    // Returned as text; the callers compare it with "4" or "2".
                    return rating.optString("rating");
                }
            }
            return null;
        } catch (JSONException e) {
            // A malformed body fails the test, with the JSON error as the cause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends one request to SERVER and returns the whole response body, or "" when the body is
     * empty. Any status other than 200 fails the test, naming the method and path.
     */
    private static String call(String method, String path, String body, String accessToken) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
            connection.setRequestMethod(method);
            if (accessToken != null) {
                // The Access-Token header is sent only when a token is given, as for the user
                // endpoints; the admin calls pass null.
                connection.setRequestProperty("Access-Token", accessToken);
            }
            if (body != null) {
                // setDoOutput must come before getOutputStream; the body is written as UTF-8.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            assertEquals(method + " " + path, 200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // \A matches only at the start of the input, so the scanner's single token is the
                // whole body.
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } catch (java.io.IOException e) {
            // IO errors are rethrown unchecked, so callers inside lambdas and BooleanSuppliers
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers a local broadcast receiver for the action and returns its flag. The flag is set
     * when the broadcast arrives; the receiver stays registered and the flag is never reset.
     */
    private static AtomicBoolean receive(String action) {
        AtomicBoolean received = new AtomicBoolean();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.set(true);
            }
        }, new IntentFilter(action));
        return received;
    }

    /** The device's network on (mobile data) or off. */
    private static void setOnline(boolean online) {
        // Mobile data is the only network reported: wifi is cleared, and when offline there is no
        // active network at all.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(manager).setActiveNetworkInfo(online ? mobile : null);
    }

    /**
     * Depth-first search for the first shown TextView whose text equals the given text exactly;
     * contentEquals also matches styled text. Returns null when no view matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Checks the condition, letting the app work 200 ms between checks, for at most 45 seconds; on
     * timeout the failure message lists the activity's texts.
     */
    private static void until(Activity activity, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; screen: " + StartApp.texts(activity), System.currentTimeMillis() < end);
            StartApp.settle(200);
        }
    }
}
