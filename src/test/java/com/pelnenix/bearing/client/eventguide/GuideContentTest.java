package com.pelnenix.bearing.client.eventguide;

import static com.pelnenix.bearing.StartApp.find;
import static com.pelnenix.bearing.StartApp.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ServiceHost;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.stub.server.CompassStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The content of an opened event (Bearing Developer Conference 2030 of the server stand-in: a featured session and
 * speaker, a three-level "Schedule by Day" list, full text search, session photos), from the app's start: detail
 * pages with bookmarks, multi-level lists, search, the photo gallery; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class GuideContentTest {
    /**
     * The directory row tapped by openEvent. Its text is also awaited to know the directory has
     * loaded.
     */
    private static final String EVENT = "Bearing Developer Conference 2030";

    /**
     * Runs before every test, so the app and stubGet both reach the server on DEFAULT_PORT, with
     * its certificate trusted first.
     */
    @Before
    public void startServer() throws Exception {
        CompassStubServer.trustServerCertificate();
        CompassStubServer.startShared(CompassStubServer.DEFAULT_PORT);
    }

    @Test
    public void sessionAndPersonPagesShowTheirDataAndABookmarkStays() throws Exception {
        Activity guide = openEvent();
        until(guide, () -> find(guide, "Building offline-first apps") != null);
        click(guide, "Building offline-first apps");
        Activity session = follow(guide);
        // The "Presenters" heading marks the session page as loaded before its texts are read.
        until(session, () -> find(session, "Presenters") != null);
        List<String> texts = screen(session);
        assertTrue(texts.toString(), texts.contains("Building offline-first apps"));
        assertTrue(texts.toString(), texts.contains("Room 201"));
        assertTrue(texts.toString(), texts.contains("Engineering"));
        // shows matches by substring, because the description may be only part of a longer text
        // view.
        assertTrue(texts.toString(), shows(session, "Sync, conflicts and caches."));
        assertTrue(texts.toString(), texts.contains("Tomas Okafor"));
        assertTrue(texts.toString(), texts.contains("Mei Tanaka"));

        click(session, "Tomas Okafor");
        Activity person = follow(session);
        // "Presenting At" marks the person page as loaded.
        until(person, () -> find(person, "Presenting At") != null);
        texts = screen(person);
        assertTrue(texts.toString(), texts.contains("Product Lead"));
        assertTrue(texts.toString(), texts.contains("Harbor & Co"));
        assertTrue(texts.toString(), shows(person, "Tomas has shipped mobile products for ten years."));
        assertTrue(texts.toString(), texts.contains("Building offline-first apps"));

        // logged out: bookmarking asks to log in; the user goes on without
        click(person, "Bookmark");
        // Logged out, the bookmark tap raises a dialog. Its negative button dismisses it, and the
        // page still shows "Bookmarked" afterwards.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartApp.settle(1000);
        assertNotNull(screen(person).toString(), find(person, "Bookmarked"));

        // Building a fresh activity from the person page's own intent shows that the bookmark was
        // kept, not only drawn on the first page.
        Activity reopened = start(person.getIntent());
        until(reopened, () -> find(reopened, "Presenting At") != null);
        assertNotNull(screen(reopened).toString(), find(reopened, "Bookmarked"));
    }

    @Test
    public void multilevelListGoesTwoLevelsDownToASession() throws Exception {
        Activity guide = openEvent();
        // The list has three levels below the menu entry: days, then tracks, then sessions.
        Activity days = fromMenu(guide, "Schedule by Day");
        until(days, () -> find(days, "2030-05-12") != null);
        assertEquals("Schedule by Day", days.getTitle().toString());

        click(days, "2030-05-12");
        Activity tracks = follow(days);
        until(tracks, () -> find(tracks, "Engineering") != null);
        List<String> texts = screen(tracks);
        assertTrue(texts.toString(), texts.contains("Keynotes") && texts.contains("Breaks"));

        click(tracks, "Engineering");
        Activity sessions = follow(tracks);
        until(sessions, () -> find(sessions, "Building offline-first apps") != null);
        texts = screen(sessions);
        assertTrue(texts.toString(), texts.contains("Room 201"));
        // "Opening keynote" belongs to another track, so the Engineering list must leave it out.
        assertFalse(texts.toString(), texts.contains("Opening keynote"));

        click(sessions, "Building offline-first apps");
        Activity detail = follow(sessions);
        // The class is compared by name, since the test does not import it.
        assertEquals("com.pelnenix.bearing.client.eventguide.detail.DetailActivity", detail.getClass().getName());
        until(detail, () -> find(detail, "Presenters") != null);
    }

    @Test
    public void searchFindsASessionAndAnotherSearchFindsNothing() throws Exception {
        Activity guide = openEvent();
        Activity search = fromMenu(guide, "Search");
        search(search, "offline");
        until(search, () -> find(search, "Building offline-first apps") != null);
        List<String> texts = screen(search);
        // Results are grouped, and the "Sessions" header shows the group of the hit.
        assertTrue(texts.toString(), texts.contains("Sessions"));
        assertFalse(texts.toString(), texts.contains("Lunch"));

        click(search, "Building offline-first apps");
        Activity detail = follow(search);
        until(detail, () -> find(detail, "Presenters") != null);

        // The search activity is reused after the detail page was opened, and a new query replaces
        // the earlier results.
        search(search, "zebra");
        until(search, () -> find(search, search.getString(R.string.full_text_search_empty)) != null);
        assertTrue(screen(search).toString(), find(search, "Building offline-first apps") == null);

        search(search, "sync offline");                                        // words of the content and the title, in any order
        until(search, () -> find(search, "Building offline-first apps") != null);
    }

    @Test
    public void galleryShowsTheSessionsPhotos() throws Exception {
        Activity guide = openEvent();
        Activity gallery = fromMenu(guide, "Session Photos");
        GridLayout grid = (GridLayout) gallery.findViewById(R.id.cc_event_guide_detail_photos);
        // The grid is filled asynchronously, so the wait is for all three photo cells to be
        // present.
        until(gallery, () -> grid.getChildCount() == 3);

        // Tapping the second cell opens that photo, which is identified by its caption.
        grid.getChildAt(1).performClick();
        Activity photo = follow(gallery);
        until(photo, () -> find(photo, "Conflict resolution demo") != null);
    }

    // ---- rules and error paths

    @Test
    public void contentOfAGroupTheUserIsNotInIsRestricted() throws Exception {
        Activity guide = openEvent();
        Activity page = open(guide, "nx://detail?tableName=pages&oid=EVTdevcon30-pag2");
        until(page, () -> find(page, page.getString(R.string.restricted_content_message)) != null);
        assertFalse(screen(page).toString(), shows(page, "devcon30-guest"));

        // A page outside any restriction shows its text, which rules out the restriction hiding
        // every page.
        Activity open = open(guide, "nx://detail?tableName=pages&oid=EVTdevcon30-pag1");
        until(open, () -> shows(open, "Lakeside Convention Center, Austin, TX."));
    }

    @Test
    public void aLoggedInUserAsksALiveQaQuestionOfASessionWithLiveQa() throws Exception {
        Activity guide = openEvent();
        // Logging in before the sessions open lets their pages see a logged-in user.
        logIn("attendee@example.com");
        Activity keynote = open(guide, "nx://detail?tableName=activities&oid=EVTdevcon30-ses1");
        until(keynote, () -> find(keynote, "Presenters") != null);
        // The extra settle keeps the absence check from passing only because the keynote page had
        // not finished loading.
        StartApp.settle(2000);
        String ask = keynote.getString(R.string.session_detail_live_q_a_submit_question);
        assertTrue(screen(keynote).toString(), find(keynote, ask) == null);

        Activity session = open(guide, "nx://detail?tableName=activities&oid=EVTdevcon30-ses2");
        until(session, () -> find(session, ask) != null);
        click(session, ask);
        // The ask button starts the question activity for a result. The test builds it from that
        // request's intent.
        ShadowActivity.IntentForResult request = shadowOf(session).getNextStartedActivityForResult();
        assertNotNull(request);
        Activity question = start(request.intent);
        ((EditText) question.findViewById(R.id.live_qa_question_text)).setText("How do you test conflicts?");
        click(question, question.getString(R.string.live_q_a_question_submit));
        // The question activity finishing with RESULT_OK marks a successful submit. The server is
        // then asked whether it stored the text.
        until(question, question::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(question).getResultCode());
        assertTrue(stubGet("/questions/events/EVTdevcon30/periods/EVTdevcon30-ses2/questions").contains("How do you test conflicts?"));
    }

    // ---- the app's start and the user's steps

    /** From the app's start: the user taps the event in the directory, it downloads and opens: the guide. */
    private static Activity openEvent() throws Exception {
        // The directory is loaded as in the directory tests: first-run jobs are run and then the
        // event's row is awaited.
        Activity directory = StartApp.launch();
        ServiceHost.runEnqueuedJobs();
        until(directory, () -> find(directory, EVENT) != null);
        ServiceHost.bind(EventDownloadService.class);
        click(directory, EVENT);
        // the download, then the splash's delay, then the guide
        Activity guide = directory;
        // The deadline here is 60 seconds, twice the one used by until, to leave room for the
        // download and the splash's delay.
        long end = System.currentTimeMillis() + 60000;
        while (!(guide instanceof GuideActivity)) {
            assertTrue("stuck at " + guide.getClass().getName() + ": " + screen(guide), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            StartApp.settle(200);
            // Intents are read from the application's shadow, so those started by any activity in
            // the chain are found. Each one is built in turn until the newest activity is a
            // GuideActivity.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            guide = next != null ? start(next) : guide;
        }
        return guide;
    }

    /** Logs the user in on the app's login page (its form sent as the page's web view would), as the app then does. */
    private static void logIn(String email) throws Exception {
        // Posts the login form to the event's authorization URL with redirects turned off, so the
        // 302 response and its Location header can be read.
        URL url = new URL(AuthenticationHelper.buildAuthorizationUrl(null, "EVTdevcon30", false));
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
        // The one-element array carries the result out of the lambda, whose captured locals must
        // be effectively final.
        boolean[] authenticated = new boolean[1];
        // The redirect is authenticated on its own thread, while this thread keeps calling settle
        // until that thread ends.
        Thread thread = new Thread(() -> authenticated[0] = new AuthenticationHelper().authenticateWithHubResponseUri(redirect));
        thread.start();
        while (thread.isAlive()) {
            StartApp.settle(100);
        }
        assertTrue(authenticated[0]);
    }

    /** What the server stand-in answers to a GET of the path. */
    private static String stubGet(String path) throws Exception {
        // Reads the whole response body as UTF-8. It relies on the certificate trusted in
        // startServer for the HTTPS connection to localhost.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://localhost:" + CompassStubServer.DEFAULT_PORT + path).openConnection();
        try (java.io.InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Opens the side menu's entry. */
    private static Activity fromMenu(Activity guide, String entry) {
        ((GuideActivity) guide).openDrawer();
        // Settling lets the drawer open before its entry is looked for by text.
        StartApp.settle(300);
        click(guide, entry);
        return follow(guide);
    }

    /** Follows the nx:// link from the activity, as the guide's links do. */
    private static Activity open(Activity from, String nxUrl) {
        // IntentBuilder turns the link into an intent, and follow then builds whatever activities
        // it led to.
        from.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(from, nxUrl));
        return follow(from);
    }

    /** Types the query into the screen's search field and submits it. */
    private static void search(Activity activity, String query) {
        // The first SearchView found depth-first in the window is used. Passing true to setQuery
        // submits the query.
        SearchView searchView = findOfType(activity.getWindow().getDecorView(), SearchView.class);
        assertNotNull("no search field: " + screen(activity), searchView);
        searchView.setQuery(query, true);
        StartApp.settle(1000);
    }

    /** Starts the activities the app has started, in turn, as Android would: the last one. */
    private static Activity follow(Activity current) {
        // Settling first lets activities that are started asynchronously be queued. When none were
        // started, the given activity is returned unchanged.
        StartApp.settle(3000);
        Intent next;
        // Each queued intent is built in start order, and the last one built becomes the result.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            current = start(next);
        }
        return current;
    }

    /** Starts the activity of the intent, resolved through the manifest if implicit. */
    private static Activity start(Intent intent) {
        // An explicit component gives the class name directly. Otherwise the manifest is asked
        // which activity handles the intent.
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("no activity handles " + intent, info);
            name = info.activityInfo.name;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            // setup takes the activity through create, start and resume, and the settle then lets
            // its first loads run.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            StartApp.settle(3000);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the view showing the text: its nearest clickable view, or the list row holding it. */
    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " not on screen: " + screen(activity), view);
        // The climb stops either at a clickable view or at a direct child of an AdapterView. List
        // rows are often not clickable themselves; their taps go through the list.
        while (!view.isClickable() && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof android.widget.AdapterView && !view.isClickable()) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            // The list receives the item click with the row's position and id. For example, a
            // TextView inside row 2 of a ListView becomes performItemClick(row, 2, id of item 2).
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        StartApp.settle(500);
    }

    /**
     * Unlike the directory test's until, this one only settles between checks: it neither idles
     * the looper by a fixed step nor draws the window.
     */
    private static void until(Activity activity, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; screen: " + screen(activity), System.currentTimeMillis() < end);
            StartApp.settle(200);
        }
    }

    /** Whether a text the activity shows contains the text. */
    private static boolean shows(Activity activity, String text) {
        // Returns true if any visible text contains the text as a substring, and false if none
        // does.
        for (String shown : screen(activity)) {
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Searches depth-first in pre-order and returns the first view of the type, or null when no
     * view in the tree matches.
     */
    private static <T extends View> T findOfType(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findOfType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
