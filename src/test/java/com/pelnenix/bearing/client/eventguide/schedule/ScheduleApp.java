package com.pelnenix.bearing.client.eventguide.schedule;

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
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.ServiceHost;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.stub.server.CompassStubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The schedule tests' way through the app: its start, the schedule event opened from the directory, its screens. */
final class ScheduleApp {
    static final String EVENT_OID = "EVTsched31";
    static final String EVENT_NAME = "Bearing Scheduling Summit 2031";

    private ScheduleApp() {
    }

    /**
     * Runs before each test on the shared server.
     */
    static void startServer() throws Exception {
        CompassStubServer.trustServerCertificate();
        CompassStubServer.startShared(CompassStubServer.DEFAULT_PORT);
        // the event's schedule on the server as its data has it (no registrations or items of earlier tests)
        HttpURLConnection reset = (HttpURLConnection) new URL("https://localhost:" + CompassStubServer.DEFAULT_PORT
                + "/admin/events/" + EVENT_OID + "/schedule").openConnection();
        reset.setRequestMethod("DELETE");
        assertEquals(200, reset.getResponseCode());
    }

    /** The app from its launcher; the user taps the event in the directory, it downloads and opens: the guide. */
    static Activity openEvent() throws Exception {
        // The map holds its activities strongly, so it is emptied for each test. Only screens
        // started since can be used with forResult().
        CONTROLLERS.clear();
        Activity directory = StartApp.launch();
        ServiceHost.runEnqueuedJobs();
        // Unlike a search, this waits for the event's own listing on the directory's first page.
        until(directory, () -> find(directory, EVENT_NAME) != null);
        ServiceHost.bind(EventDownloadService.class);
        click(directory, EVENT_NAME);
        // If the guide isn't reached within 60 s, the test fails with the activity it stopped at.
        Activity current = follow(directory);
        long end = System.currentTimeMillis() + 60000;
        while (!(current instanceof com.pelnenix.bearing.client.eventguide.controller.EventGuideController)) {   // the download, the splash
            assertTrue("the event did not open; at " + current, System.currentTimeMillis() < end);
            current = follow(current);
        }
        return current;
    }

    /** Logs the user in on the app's login page (its form sent as the page's web view would), as the app then does. */
    static void logIn(String email) throws Exception {
        URL url = new URL(AuthenticationHelper.buildAuthorizationUrl(null, EVENT_OID, false));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=bearing").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        assertTrue(background(() -> new AuthenticationHelper().authenticateWithHubResponseUri(redirect)));
        // then, as the log-in screen does, the user is loaded; the user's data comes with the down sync that follows
        java.util.concurrent.atomic.AtomicBoolean synced = new java.util.concurrent.atomic.AtomicBoolean();
        // Registered before the user is loaded, so a down sync finishing during the update is not
        // missed.
        android.support.v4.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                synced.set(true);
            }
        }, new android.content.IntentFilter("com.pelnenix.downsync.finished"));
        background(() -> {
            com.pelnenix.bearing.client.model.User.getInstance().updateSynchronously();
            return null;
        });
        // Waits up to 30 s of wall-clock time for the down-sync-finished broadcast.
        long end = System.currentTimeMillis() + 30000;
        while (!synced.get()) {
            assertTrue("no down sync after the log-in", System.currentTimeMillis() < end);
            StartApp.settle(200);
        }
    }

    /** Follows the nx:// link from the activity, as the guide's links and menu do. */
    static Activity open(Activity from, String nxUrl) {
        from.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(from, nxUrl));
        return follow(from);
    }

    /**
     * Filled by start() and read by forResult().
     */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    /** Starts the activities the app has started, in turn, as Android would: the last one. */
    static Activity follow(Activity current) {
        // Settles first, so intents the previous activity recorded are all there. The started
        // activities are taken in order and the last one is returned.
        StartApp.settle(3000);
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            current = start(next);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));   // e.g. the splash's delay
        }
        return current;
    }

    /** Starts the activity of the intent (resolved through the manifest if implicit). */
    static Activity start(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("an activity handles " + intent, info);
            name = info.activityInfo.name;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(name), intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        StartApp.settle(3000);
        return controller.get();
    }

    /**
     * The activity the screen started for a result, run until it finishes (the steps act on it), then its result
     * handed back to the screen as Android does when the screen comes back (the result, then restart and resume).
     */
    static Activity forResult(Activity screen, java.util.function.Consumer<Activity> steps) {
        // The screen must already have called startActivityForResult.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("nothing started for a result; screen: " + screen(screen), request);
        // The screen must have been started through start() since openEvent(). Otherwise there is
        // no controller.
        ActivityController<? extends Activity> controller = CONTROLLERS.get(screen);
        // Paused and stopped, as Android does with a screen covered by the activity it started.
        controller.pause().stop();
        Activity started = start(request.intent);
        steps.accept(started);
        // The steps must finish the started activity, or there is no result to hand back.
        assertTrue("still open: " + screen(started), started.isFinishing());
        // The result reaches the screen before it restarts and resumes, as on a device.
        shadowOf(screen).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        controller.restart().resume();
        StartApp.settle(3000);
        return started;
    }

    /** Taps the view showing the text (its nearest clickable view). */
    static void click(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull(text + " not on screen: " + screen(activity), view);
        while (!view.isClickable()) {
            if (view.getParent() instanceof android.widget.AdapterView) {   // a row of a list: the list's item click
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                StartApp.settle(500);
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        StartApp.settle(500);
        passTime(1);   // e.g. the pager's scroll to a tab, drawn at its end
        // computeScroll is normally run while drawing. It is run over the whole tree, so scrollers
        // reach their end positions.
        computeScroll(activity.getWindow().getDecorView());
        computeScroll(activity.getWindow().getDecorView());
        StartApp.settle(500);
    }

    /**
     * Depth-first over the view and all its descendants.
     */
    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Each poll also advances the app's clock by 2 s. So delayed work such as polls and sync
     * passes runs while the test waits.
     */
    static void until(Activity activity, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; screen: " + screen(activity), System.currentTimeMillis() < end);
            StartApp.settle(200);
            passTime(2);
        }
    }

    /** The app's clock goes on (delayed work runs: polls, the next sync pass, animations). */
    static void passTime(int seconds) {
        // Only the main looper's clock moves. The wall clock does not.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
        StartApp.settle(100);
    }

    /** The row of the list that shows the text: the child of the list holding it. */
    static View rowOf(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull(text + " not on screen: " + screen(activity), view);
        // Stops only at a RecyclerView's child, so the text must be in a RecyclerView row.
        while (!(view.getParent() instanceof android.support.v7.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
