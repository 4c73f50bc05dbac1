/*
 * Drives the app from its launcher inside Robolectric, with CompassStubServer answering its
 * requests. Each test launches the app through StartApp and acts on the directory activity: it
 * taps views found by their text, submits toolbar searches and confirms dialogs. Robolectric does
 * not run started activities by itself, so the helpers take the next started intent from the
 * activity's shadow, check its target class and build that activity. Progress is awaited with
 * until, which polls a condition between looper idles, draws and settles. A download needs
 * EventDownloadService bound before the tap, and its end shows as the start of SplashController.
 */
package com.pelnenix.bearing.client.eventdirectory;

import static com.pelnenix.bearing.StartApp.find;
import static com.pelnenix.bearing.StartApp.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ServiceHost;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.controller.EventOpeningActivity;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.stub.server.CompassStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The event directory's jobs, run from the app's start (launcher activity, first-run startup) against the
 * Compass server stand-in: list, search, download and open, remove events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class EventDirectoryTest {

    /**
     * Runs before every test, so each one finds the server listening on DEFAULT_PORT. The
     * certificate is trusted before the server starts.
     */
    @Before
    public void startServer() throws Exception {
        CompassStubServer.trustServerCertificate();
        CompassStubServer.startShared(CompassStubServer.DEFAULT_PORT);
    }

    @Test
    public void firstRunStartupShowsProgressThenTheDirectory() throws Exception {
        // Straight after launch the first-run work has only been queued: the progress dialog
        // fragment is up and the startup flag is still false.
        Activity directory = StartApp.launch();
        assertNotNull("progress dialog", ((FragmentActivity) directory).getSupportFragmentManager().findFragmentByTag("progressDialogTag"));
        assertFalse(PreferencesHelper.getIsAppStartupTaskFinished());

        // Exactly one job is queued at first run, and the directory's first event appears only
        // after that job has run.
        assertEquals(1, ServiceHost.runEnqueuedJobs());
        until(directory, () -> screen(directory).contains("Bearing Developer Conference 2030"));

        // Once the job has ended, the progress fragment is gone, the flag is set, the stored
        // release version equals the app's resource string, and the app database exists as a file.
        assertNull(((FragmentActivity) directory).getSupportFragmentManager().findFragmentByTag("progressDialogTag"));
        assertTrue(PreferencesHelper.getIsAppStartupTaskFinished());
        assertEquals(directory.getString(R.string.cc_release_version), PreferencesHelper.getAppReleaseVersion());
        assertTrue(new File(DatabaseHelper.getAppDbFullPath()).isFile());
    }

    @Test
    public void listsCurrentAndPastEvents() throws Exception {
        Activity directory = start();
        List<String> current = screen(directory);
        // The visible texts are passed as the failure message, so a wrong order shows what was on
        // screen. A missing "Northern Medical Summit" gives indexOf -1 and fails the check.
        assertTrue(current.toString(), current.indexOf("Bearing Developer Conference 2030") < current.indexOf("Northern Medical Summit"));
        assertFalse(current.contains("Partner Kickoff (invitation only)"));   // hidden: found by search only
        assertFalse(current.contains("Travel Tech Forum 2018"));

        // The Past tab's content arrives asynchronously, so its newest past event is awaited
        // before the order is read. The order is newest first: 2020 before 2019.
        click(directory, "Past");
        until(directory, () -> screen(directory).contains("Northern Medical Summit 2020"));
        List<String> past = screen(directory);
        assertTrue(past.toString(), past.indexOf("Northern Medical Summit 2020") < past.indexOf("Bearing Developer Conference 2019"));
        assertFalse(past.contains("Bearing Developer Conference 2030"));
    }

    @Test
    public void searchFindsOneEventOrNone() throws Exception {
        Activity directory = start();

        // "kickoff" matches only the hidden event. The other checks confirm that its row is not
        // drawn under another view and that the empty-state body stays away while there is a
        // result.
        search(directory, "kickoff");
        until(directory, () -> screen(directory).contains("Partner Kickoff (invitation only)"));
        assertFalse(screen(directory).contains("Bearing Developer Conference 2030"));
        assertUncovered(directory, "Partner Kickoff (invitation only)");
        assertFalse(screen(directory).contains(directory.getString(R.string.data_center_switch_empty_state_body)));

        search(directory, "no such event");
        // the app lets the user switch data centers (settings.json): an empty search offers the other region
        until(directory, () -> screen(directory).contains(directory.getString(R.string.data_center_switch_empty_state_body)));
        // The empty state replaces the earlier result rather than being added beside it.
        assertFalse(screen(directory).contains("Partner Kickoff (invitation only)"));
        // The hint's action must be visible and not overlapped, since the user taps it to switch
        // region.
        assertUncovered(directory, directory.getString(R.string.data_center_switch_hint_action));
    }

    @Test
    public void downloadedEventOpensInItsSplash() throws Exception {
        Activity directory = start();
        // download rereads the event from the app's database by its oid, so isDownloaded reflects
        // the stored row and not the parcel handed to the splash.
        Event event = download(directory, "Retail Futures Expo");
        assertEquals("EVTretail31", event.getOid());
        assertTrue(event.isDownloaded());
        // The event's database is stored as "<oid>.sqlite3" inside the directory derived from the
        // oid.
        assertTrue(new File(DatabaseHelper.getEventDBDirForOid("EVTretail31"), "EVTretail31.sqlite3").isFile());

        // once downloaded, the row opens the event: its database is brought up to date, then its splash opens
        until(directory, () -> screen(directory).contains(directory.getString(R.string.directory_event_action_open)));
        // A downloaded row starts EventOpeningActivity instead of EventDownloadingActivity. The
        // test builds that activity from the captured intent and waits for it to start the splash.
        click(directory, "Retail Futures Expo");
        Intent opening = nextStarted(directory, EventOpeningActivity.class);
        Activity opener = Robolectric.buildActivity(EventOpeningActivity.class, opening).setup().get();
        Event opened = handedToSplash(opener);
        assertEquals("EVTretail31", opened.getOid());
    }

    @Test
    public void removedEventIsOffTheDevice() throws Exception {
        Activity directory = start();
        download(directory, "Retail Futures Expo");
        until(directory, () -> screen(directory).contains(directory.getString(R.string.directory_event_action_open)));

        // the swipe uncovers the row's remove action
        rowOf(directory, "Retail Futures Expo").findViewById(R.id.action_delete).performClick();
        // The delete tap opens a confirmation dialog. Settling first makes sure it is the latest
        // dialog when it is fetched.
        StartApp.settle(500);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The "Open" action disappearing from the list marks the end of the removal.
        until(directory, () -> !screen(directory).contains(directory.getString(R.string.directory_event_action_open)));

        // The event is reread from the database: its downloaded flag is cleared, its secret is
        // null and its sqlite file is gone.
        Event event = SyncObject.findFirstByOid(Event.class, "EVTretail31");
        assertFalse(event.isDownloaded());
        assertNull(event.getEventSecret());
        assertFalse(new File(DatabaseHelper.getEventDBDirForOid("EVTretail31"), "EVTretail31.sqlite3").exists());
        assertTrue(screen(directory).contains("Retail Futures Expo"));   // still listed, to download again
    }

    // ---- rules the jobs rest on

    @Test
    public void nextPageIsLoadedAtTheEndOfTheList() throws Exception {
        Activity directory = start();
        // the server pages two events at a time: the third current event comes with the next page
        until(directory, () -> screen(directory).contains("Retail Futures Expo"));
        List<String> texts = screen(directory);
        assertTrue(texts.toString(), texts.indexOf("Northern Medical Summit") < texts.indexOf("Retail Futures Expo"));
        // Counting equal texts checks that the next page was appended once. A second load at the
        // end of the list would show "Retail Futures Expo" twice.
        assertEquals(1, texts.stream().filter("Retail Futures Expo"::equals).count());
    }

    @Test
    public void downloadedHiddenEventIsMergedIntoTheListInDateOrder() throws Exception {
        Activity directory = start();
        search(directory, "kickoff");
        // download is called while the search results are showing, so the hidden event's row is
        // tapped from there.
        Event hidden = download(directory, "Partner Kickoff (invitation only)");
        assertTrue(hidden.isDownloaded());
        search(directory, null);   // back to the directory, which doesn't list hidden events itself

        until(directory, () -> screen(directory).contains("Partner Kickoff (invitation only)"));
        List<String> texts = screen(directory);
        // After the search closes, the downloaded hidden event sits after "Retail Futures Expo" in
        // date order, and it appears exactly once.
        assertTrue(texts.toString(), texts.indexOf("Retail Futures Expo") < texts.indexOf("Partner Kickoff (invitation only)"));
        assertEquals(1, texts.stream().filter("Partner Kickoff (invitation only)"::equals).count());
    }

    @Test
    public void downloadErrorWithEventJsonReachesTheScreen() throws Exception {
        Activity directory = start();
        // The service is bound before the tap so that its download runs while the test builds the
        // downloading activity.
        ServiceHost.bind(EventDownloadService.class);
        click(directory, "Retail Futures Expo");
        Intent downloading = nextStarted(directory, EventDownloadingActivity.class);
        // The activity is set up before the broadcast is sent, so it is already showing when the
        // error arrives.
        Activity activity = Robolectric.buildActivity(EventDownloadingActivity.class, downloading).setup().get();

        // the error broadcast of a failed download carries the event's JSON (EventDownloadTask.onTaskFailed)
        Intent error = new Intent("com.pelnenix.event.DownloadError")
                .putExtra("downloadJSONObject", "{\"oid\":\"EVTretail31\"}")
                .putExtra("EventDownloadService.Extra.EventOid", "EVTretail31");
        // The local broadcast uses the action and extras the download error carries. Settling lets
        // it be delivered and the toast be shown.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(error);
        StartApp.settle(200);

        // ShadowToast gives the text of the most recent toast, which must be the download-failed
        // message.
        assertEquals(activity.getString(R.string.directory_event_download_failed_toast), ShadowToast.getTextOfLatestToast());
        // the service's own download goes on: it ends (and opens the event) within this test, not in the next one's app
        handedToSplash(activity);
    }

    // ---- the app's start, and the user's steps

    /** The app started as a new user starts it, its first-run work done: the directory. */
    private static Activity start() throws Exception {
        // Unlike the first-run test, the number of jobs run is not checked here. Only the
        // directory's first event is awaited.
        Activity directory = StartApp.launch();
        ServiceHost.runEnqueuedJobs();
        until(directory, () -> screen(directory).contains("Bearing Developer Conference 2030"));
        return directory;
    }

    /** Taps the event's row, lets it download; returns the event handed to its splash. */
    private static Event download(Activity directory, String name) throws Exception {
        // Binding before the tap lets the service's download continue while the downloading
        // activity is built from the captured intent.
        ServiceHost.bind(EventDownloadService.class);
        click(directory, name);
        Intent downloading = nextStarted(directory, EventDownloadingActivity.class);
        Activity activity = Robolectric.buildActivity(EventDownloadingActivity.class, downloading).setup().get();
        Event event = handedToSplash(activity);
        // The returned event is the stored row for the oid, not the parcel from the splash intent.
        return SyncObject.findFirstByOid(Event.class, event.getOid());
    }

    /** Waits until the activity starts SplashController; returns the event it hands on. */
    private static Event handedToSplash(Activity activity) throws Exception {
        // peekNextStartedActivity leaves the intent queued, and getNextStartedActivity then
        // consumes it. A later call therefore sees only intents started after this one.
        until(activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashController.class.getName(), intent.getComponent().getClassName());
        // The activity that handed over the event must be finishing, so it does not stay under the
        // splash.
        assertTrue(activity.isFinishing());
        // The event travels as a parcelable extra under "com.pelnenix.activeEvent". A missing
        // extra fails the assertion that follows.
        Event event = intent.getParcelableExtra("com.pelnenix.activeEvent");
        assertNotNull(event);
        return event;
    }

    /**
     * A null query collapses the search action view, which returns the directory to its full list.
     * Any other query expands the view and submits the text, because the second argument of
     * setQuery is true.
     */
    private static void search(Activity directory, String query) {
        MenuItem item = ((Toolbar) directory.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        if (query == null) {
            item.collapseActionView();
        } else {
            item.expandActionView();
            ((SearchView) item.getActionView()).setQuery(query, true);
        }
        // Settling lets the list redraw for the new query before the caller reads the screen.
        StartApp.settle(500);
    }

    /**
     * Follows the same pattern as handedToSplash, and checks the class name of the intent's
     * explicit component.
     */
    private static Intent nextStarted(Activity activity, Class<? extends Activity> type) throws Exception {
        until(activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the view showing the text (its nearest clickable view). */
    private static void click(Activity activity, String text) {
        // Climbs from the text's view to its first clickable ancestor. For example, a title
        // TextView inside a clickable row container passes the tap to that container.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " not on screen: " + screen(activity), view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Settling lets the tap's effects, such as a list change or a started activity, take place
        // before the next step.
        StartApp.settle(300);
    }

    /** The text is on the screen and no view drawn after it (a later sibling of it or of its parents) covers it. */
    private static void assertUncovered(Activity activity, String text) {
        // The text's visible rectangle is taken in screen coordinates.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " not on screen: " + screen(activity), view);
        Rect shown = new Rect();
        view.getGlobalVisibleRect(shown);
        // Walks from the text's view up through every ViewGroup ancestor. At each level only the
        // siblings after the current child are checked, because in default drawing order they are
        // drawn on top.
        for (View child = view; child.getParent() instanceof ViewGroup; child = (View) child.getParent()) {
            ViewGroup parent = (ViewGroup) child.getParent();
            for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++) {
                View over = parent.getChildAt(i);
                Rect covering = new Rect();
                // A sibling counts only when it is shown and has a visible area. For example, text
                // at (0,100)-(200,140) and a later sibling at (150,120)-(210,180) intersect, so
                // the assertion fails.
                assertFalse(text + " covered by " + over, over.isShown() && over.getGlobalVisibleRect(covering)
                        && Rect.intersects(shown, covering));
            }
        }
    }

    /** The list row of the event of this name. */
    private static View rowOf(Activity activity, String name) {
        // Climbs from the name to the view with id content_view. The row is that view's parent,
        // which also holds the action_delete view uncovered by the swipe.
        View view = find(activity.getWindow().getDecorView(), name);
        while (view.getId() != R.id.content_view) {
            view = (View) view.getParent();
        }
        return (View) view.getParent();
    }

    private static void until(Activity activity, BooleanSupplier condition) throws Exception {
        // The 30-second deadline is measured in wall-clock time. A condition that already holds
        // returns at once, without any idling.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // The time check comes before the next wait, so a timeout reports the screen as it was
            // on the last pass.
            assertTrue("timed out; screen: " + screen(activity), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // the app's clock goes on: animations run
            activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))); // drawn: pagers scroll
            StartApp.settle(100);
        }
    }
}
