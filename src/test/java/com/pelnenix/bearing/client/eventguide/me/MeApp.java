package com.pelnenix.bearing.client.eventguide.me;

import static com.pelnenix.bearing.StartApp.background;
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
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ServiceHost;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.stub.server.CompassStubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The way of the "Me" tests through the app: its start, the Attendee Week event of the server stand-in (EVTme33:
 * an image and a geo map, sessions, surveys, a beacon region, the travel data of attendee@example.com), its screens.
 */
final class MeApp {
    static final String EVENT_OID = "EVTme33";
    static final String EVENT_NAME = "Bearing Attendee Week 2033";
    static final String USER = "attendee@example.com";

    private MeApp() {
    }

    static void startServer() throws Exception {
        // The certificate is trusted before the start, so the app's HTTPS calls to the server
        // succeed.
        CompassStubServer.trustServerCertificate();
        CompassStubServer.startShared(CompassStubServer.DEFAULT_PORT);
    }

    /** The app from its launcher; the user finds the event in the directory and taps it: it downloads and opens. */
    static Activity openEvent() throws Exception {
        Activity directory = StartApp.launch();
        // Runs the queued jobs that load the event directory.
        ServiceHost.runEnqueuedJobs();
        // Waited for twice: once for the first load, then again after the search filters the list.
        until(directory, () -> find(directory, EVENT_NAME) != null);                 // the directory has loaded
        MenuItem search = ((Toolbar) directory.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Attendee Week", true);
        until(directory, () -> find(directory, EVENT_NAME) != null);
        // The download service is bound before the tap, so the download it is asked for runs in
        // the test.
        ServiceHost.bind(EventDownloadService.class);
        click(directory, EVENT_NAME);
        Activity current = follow(directory);
        // Follows for up to 60 s while the downloading screen is current. Whatever is current
        // after that is returned.
        for (long end = System.currentTimeMillis() + 60000; current instanceof EventDownloadingActivity
                && System.currentTimeMillis() < end; ) {
            current = follow(current);                                          // the guide opens once it is downloaded
        }
        return current;
    }

    /**
     * Logs the user in on the app's login page (its form sent as the page's web view would), as the app then does:
     * the user is loaded (which starts a down sync pass for the user in an open guide).
     */
    static void logIn() throws Exception {
        URL url = new URL(AuthenticationHelper.buildAuthorizationUrl(null, EVENT_OID, false));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // The redirect is not followed, so its 302 and Location header can be read.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // The form fields are URL-encoded, as an HTML form posts them.
            out.write(("email=" + URLEncoder.encode(USER, "UTF-8") + "&password=bearing").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        // Both steps run off the main thread. The authentication must succeed before the user is
        // loaded.
        assertTrue(background(() -> new AuthenticationHelper().authenticateWithHubResponseUri(redirect)));
        background(() -> {
            User.getInstance().updateSynchronously();
            return null;
        });
    }

    /** Follows the nx:// link from the activity, as the guide's links and menus do. */
    static Activity open(Activity from, String nxUrl) {
        // startActivity only records the intent; follow starts it.
        from.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(from, nxUrl));
        return follow(from);
    }

    /** Starts the activities the app has started, in turn, as Android would: the last one. */
    static Activity follow(Activity current) {
        // Settles first, so starts made by pending work are recorded. With none, the activity
        // passed in is returned.
        StartApp.settle(3000);
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            current = start(next);
        }
        return current;
    }

    /** The class of the activity the intent resolves to (through the manifest if implicit). */
    static String activityOf(Intent intent) {
        // An explicit intent names its class. An implicit one is resolved through the manifest.
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("an activity handles " + intent, info);
        return info.activityInfo.name;
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            // setup() takes the activity through create, start and resume, so its views exist.
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(activityOf(intent)), intent)
                    .setup().get();
            StartApp.settle(3000);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the view showing the text (its nearest clickable view). */
    static void click(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull(text + " not on screen: " + screen(activity), view);
        // Climbs to the nearest clickable ancestor. A row of an AdapterView is not clickable
        // itself, so the list is given the item click.
        while (!view.isClickable()) {
            if (view.getParent() instanceof AdapterView) {                       // a list's row: the list takes the tap
                AdapterView<?> list = (AdapterView<?>) view.getParent();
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

    static void until(Activity activity, BooleanSupplier condition) {
        // Polls every 200 ms for at most 30 s. On timeout the failure shows the screen's texts.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; screen: " + screen(activity), System.currentTimeMillis() < end);
            StartApp.settle(200);
        }
    }

}
