package com.pelnenix.bearing.client.eventguide.people;

import static com.pelnenix.bearing.StartApp.background;
import static com.pelnenix.bearing.StartApp.activityClass;
import static com.pelnenix.bearing.StartApp.find;
import static com.pelnenix.bearing.StartApp.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ServiceHost;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.stub.server.CompassStubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * The people tests' way through the app: its start, the People Forum event (EVTpeople32 of the server stand-in)
 * opened from the directory, the user's login, the event's screens reached through their nx:// links.
 */
final class PeopleApp {
    static final String EVENT_OID = "EVTpeople32";
    static final String EVENT_NAME = "Bearing People Forum 2032";
    static final String SAM = "attendee@example.com";
    static final String KIM = "organizer@example.com";

    /**
     * Weak keys, so the controllers of activities no longer referenced are dropped. Only
     * activities started through start() are recorded here.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new WeakHashMap<>();

    private PeopleApp() {
    }

    static void startServer() throws Exception {
        // Trusted before the server starts, so the app's HTTPS calls to it succeed.
        CompassStubServer.trustServerCertificate();
        CompassStubServer.startShared(CompassStubServer.DEFAULT_PORT);
    }

    /** The app from its launcher; the user finds the event in the directory and taps it: it downloads and opens. */
    static Activity openEvent() throws Exception {
        return openEvent(null, EVENT_NAME);
    }

    /** As {@link #openEvent()}, for the event of the name listed on the directory's tab (null: found by search). */
    static Activity openEvent(String tab, String name) throws Exception {
        Activity directory = StartApp.launch();
        ServiceHost.runEnqueuedJobs();
        // Waits for a known listing, so the directory has loaded before a tab is chosen or a
        // search is made.
        until(directory, () -> find(directory, "Bearing Developer Conference 2030") != null);
        if (tab != null) {
            ViewPager pager = directory.findViewById(R.id.event_directory_pager);
            // There is no break. If two tabs share the title, the last one is chosen.
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {      // the tab's page (its scroll draws no frames here)
                if (tab.contentEquals(pager.getAdapter().getPageTitle(i))) {
                    pager.setCurrentItem(i, false);
                }
            }
        } else {
            MenuItem search = ((Toolbar) directory.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
            search.expandActionView();
            ((SearchView) search.getActionView()).setQuery("People Forum", true);
        }
        until(directory, () -> find(directory, name) != null);
        // Bound before the tap, so the download the tap starts has its service.
        ServiceHost.bind(EventDownloadService.class);
        click(directory, name);
        Activity current = directory;
        // If the guide isn't reached within 60 s, the last activity reached is returned.
        long end = System.currentTimeMillis() + 60000;
        while (!(current instanceof EventGuideController) && System.currentTimeMillis() < end) {
            current = follow(current);      // downloading, then the splash, then the guide
        }
        return current;
    }

    /** Logs the user in on the app's login page (its form sent as the page's web view would), as the app then does. */
    static void logIn(String email) throws Exception {
        logIn(email, EVENT_OID);
    }

    static void logIn(String email, String eventOid) throws Exception {
        URL url = new URL(AuthenticationHelper.buildAuthorizationUrl(null, eventOid, false));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so the 302's Location, which carries the code, can be read
        // here.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // The email is URL-encoded, so '@' is sent as %40. Every user logs in with the same
            // password.
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=bearing").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        // as AuthenticationController does with the redirect: the code for the token, then the user (user.json)
        assertTrue(background(() -> new AuthenticationHelper().authenticateWithHubResponseUri(redirect)));
        // The user is loaded only after the token is set, so screens opened next see the logged-in
        // user.
        background(() -> {
            User.getInstance().updateSynchronously();
            return null;
        });
    }

    /** Follows the nx:// link from the activity, as the guide's links and menu do. */
    static Activity open(Activity from, String nxUrl) {
        // Under Robolectric, startActivity only records the intent. follow() is what starts the
        // activity.
        from.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(from, nxUrl));
        return follow(from);
    }

    /** Starts the activities the app has started, in turn, as Android would: the last one. */
    static Activity follow(Activity current) {
        // Settles first, so work the previous activity queued has run and recorded its started
        // intents.
        StartApp.settle(3000);
        Intent next;
        // Drains every recorded intent, each starting in turn. With none recorded, the given
        // activity is returned as it is.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            current = start(next);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));    // the app's clock goes on (the splash's delay)
            StartApp.settle(500);
        }
        return current;
    }

    /** Starts the activity of the intent (resolved through the manifest if implicit). */
    static Activity start(Intent intent) {
        // An explicit intent names its class. An implicit one is resolved through the package
        // manager.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("an activity handles " + intent, info);
            name = info.activityInfo.name;
        }
        // setup() runs the activity through create, start and resume, and makes it visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(name), intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        StartApp.settle(3000);
        return controller.get();
    }

    /** The user goes back from the top activity to the one below it, which Android pauses and resumes. */
    static void back(Activity top, Activity below) {
        top.finish();
        // The activity below must have been started through start(). Otherwise there is no
        // controller for it.
        CONTROLLERS.get(below).pause().resume();
        StartApp.settle(1000);
    }

    /** Taps the view showing the text (its nearest clickable view). */
    static void click(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull(text + " not on screen: " + screen(activity), view);
        // Climbs to the nearest clickable ancestor. The text must sit in a clickable view or a
        // list row.
        while (!view.isClickable()) {
            if (view.getParent() instanceof AbsListView) {      // a row of a list: the list takes the tap
                AbsListView list = (AbsListView) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                StartApp.settle(500);
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        StartApp.settle(500);
    }

    /**
     * Polls every 200 ms for up to 30 s of wall-clock time. A condition already true returns at
     * once.
     */
    static void until(Activity activity, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; screen: " + screen(activity), System.currentTimeMillis() < end);
            StartApp.settle(200);
        }
    }

    /** Scrolls the activity's list to its end. */
    static void scrollToEnd(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recycler_list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        StartApp.settle(500);
    }

    /** The view at the root of the list row (a child of a list) that shows the text. */
    static View rowOf(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull(text + " not on screen: " + screen(activity), view);
        // Stops at the child of a RecyclerView or an AbsListView. The text must be inside such a
        // list.
        while (!(view.getParent() instanceof RecyclerView) && !(view.getParent() instanceof android.widget.AbsListView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
