package com.pelnenix.bearing.client.eventguide;

import static com.pelnenix.bearing.StartApp.find;
import static com.pelnenix.bearing.StartApp.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.pelnenix.bearing.GlobalNavigationReceiver;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ServiceHost;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.global.controller.SplashController;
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

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The event guide shell, run from the app's start on an event downloaded from the Compass server stand-in
 * (Retail Futures Expo: a featured speaker and session, four launch items, "Speakers" locked): splash and guide
 * home, side menu, nx:// navigation and its access rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class GuideShellTest {

    /**
     * Runs before every test: the server's certificate is trusted before the shared server
     * instance is started on the default port, so the app's HTTPS calls to it can be made.
     */
    @Before
    public void startServer() throws Exception {
        CompassStubServer.trustServerCertificate();
        CompassStubServer.startShared(CompassStubServer.DEFAULT_PORT);
    }

    @Test
    public void openedEventShowsItsGuideHomeWithCardsFromItsData() throws Exception {
        GuideActivity guide = openEvent("Retail Futures Expo");

        // Waits for a later card's header, because the home cards fill in after the guide opens
        // and reading the screen at once could miss them.
        until(guide, () -> screen(guide).contains("Featured Sessions"));
        List<String> texts = screen(guide);
        assertTrue(texts.toString(), texts.contains("Retail Futures Expo"));              // event lockup
        assertTrue(texts.toString(), texts.contains("Build Your Schedule"));
        assertTrue(texts.toString(), texts.contains("Featured Speakers"));
        assertTrue(texts.toString(), texts.contains("Ada Lindqvist"));                    // featured person
        assertTrue(texts.toString(), texts.contains("Building offline-first apps"));      // featured session
        assertFalse(texts.toString(), texts.contains("Opening keynote"));                 // not featured
        assertTrue(texts.toString(), texts.contains("Schedule"));                         // quick link
    }

    @Test
    public void sideMenuOpensEachOfItsEntries() throws Exception {
        GuideActivity guide = openEvent("Retail Futures Expo");
        openMenu(guide);
        // Taps "My Items" once before the loop, so that the entries listed under it can be found
        // by text when the loop taps them.
        click(menu(guide), "My Items");

        // The LinkedHashMap keeps insertion order, so entries are tapped in the listed order.
        // Several entries share an activity: "Schedule" and "My Schedule" both expect
        // ScheduleActivity, and "My Contacts" and "Attendees" both expect CustomListActivity.
        Map<String, String> entries = new LinkedHashMap<>();
        entries.put("Home", "com.pelnenix.bearing.client.eventguide.controller.EventGuideController");
        entries.put("Notifications", "com.pelnenix.bearing.client.eventguide.guide.view.NotificationsActivity");
        entries.put("My Schedule", "com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity");
        entries.put("My Contacts", "com.pelnenix.bearing.client.eventguide.controller.CustomListActivity");
        entries.put("My Notes", "com.pelnenix.bearing.client.eventguide.mynotes.view.activity.MyNotesActivity");
        entries.put("Schedule", "com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity");
        entries.put("About", "com.pelnenix.bearing.client.eventguide.detail.DetailActivity");
        entries.put("Attendees", "com.pelnenix.bearing.client.eventguide.controller.CustomListActivity");
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            // The menu is reopened on every pass so that each entry is tapped from an open menu,
            // whatever the previous tap left.
            openMenu(guide);
            click(menu(guide), entry.getKey());
            // getNextStartedActivity removes the intent from the shadow's queue, so each pass
            // reads only the intent its own tap started; a null means the tap started nothing.
            Intent started = shadowOf(guide).getNextStartedActivity();
            assertNotNull(entry.getKey() + " opened nothing", started);
            // resolve covers explicit intents and implicit ones matched through the manifest, so
            // both kinds of menu entry are checked the same way.
            assertEquals(entry.getKey() + ": " + started, entry.getValue(), resolve(started));
        }
    }

    @Test
    public void nxUrlsOfTheCodeReachTheirScreensAndLockedContentAsksForALogin() throws Exception {
        GuideActivity guide = openEvent("Retail Futures Expo");
        // Each URL maps to a simple class name, and the check below matches it with endsWith("." +
        // name), so package names need not be listed.
        Map<String, String> screens = new LinkedHashMap<>();
        screens.put("nx://home", "EventGuideController");
        screens.put("nx://detail?tableName=pages&oid=EVTretail31-pag1", "DetailActivity");
        screens.put("nx://personDetail?tableName=people&oid=EVTretail31-per1", "DetailActivity");
        screens.put("nx://mySchedule", "ScheduleActivity");
        screens.put("nx://invitations", "ScheduleActivity");
        screens.put("nx://customList?listName=Speakers", "CustomListActivity");
        screens.put("nx://multilevelList?listName=Tracks&listLevel=0", "CustomListActivity");
        screens.put("nx://inbox", "MyMessagesActivity");
        screens.put("nx://geoMap", "MapDispatchActivity");
        screens.put("nx://debug", "DebugActivity");
        screens.put("nx://notifications", "NotificationsActivity");
        screens.put("nx://eventDirectory", "EventDirectoryController");
        for (Map.Entry<String, String> screen : screens.entrySet()) {
            // The intent is only built and resolved, never started, so this loop checks URL
            // parsing and manifest matching, not the screens themselves.
            Intent intent = new IntentBuilder().buildBaseActivityIntentFromNxUrl(guide, screen.getKey());
            String activity = resolve(intent);
            // A URL that resolves to nothing fails the assertion instead of throwing, because of
            // the null check before endsWith.
            assertTrue(screen.getKey() + " -> " + activity, activity != null && activity.endsWith("." + screen.getValue()));
        }

        // the locked launch item: logged out, it asks for a login instead of opening
        openMenu(guide);
        click(menu(guide), "Speakers");
        // A null here shows the tap on the locked item started no activity; instead the dialog
        // found by the "access_dialog" fragment tag must show the must-be-logged-in text.
        assertNull(shadowOf(guide).getNextStartedActivity());
        DialogFragment dialog = (DialogFragment) guide.getSupportFragmentManager().findFragmentByTag("access_dialog");
        assertNotNull("no login dialog", dialog);
        assertTrue(screen(dialog.getDialog().getWindow().getDecorView()).contains(guide.getString(R.string.universal_must_be_logged_in)));
    }

    // ---- rules and error paths

    @Test
    public void inviteOnlyEventOpensUnlockedContentAndLocksTheRest() throws Exception {
        // On the invite-only event, "Schedule" opens normally while "Partner Resources" starts
        // nothing and shows the same access dialog.
        GuideActivity guide = openEvent("Partner Kickoff (invitation only)");
        openMenu(guide);
        click(menu(guide), "Schedule");
        assertEquals("com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity",
                resolve(shadowOf(guide).getNextStartedActivity()));

        openMenu(guide);
        click(menu(guide), "Partner Resources");
        assertNull(shadowOf(guide).getNextStartedActivity());
        assertNotNull(guide.getSupportFragmentManager().findFragmentByTag("access_dialog"));
    }

    @Test
    public void globalLinkOpensTheGuideAndThenItsUrlOnlyForADownloadedEvent() throws Exception {
        GuideActivity guide = openEvent("Retail Futures Expo");
        String appOid = guide.getString(R.string.cc_application_oid);

        // not downloaded: ignored
        send(new Uri.Builder().scheme("cc").authority("guide").appendPath(appOid).appendPath("EVTdevcon30")
                .appendPath("detail").appendQueryParameter("tableName", "pages").build());
        // The first link names an event oid other than the downloaded one, so the receiver must
        // start nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        send(new Uri.Builder().scheme("cc").authority("guide").appendPath(appOid).appendPath("EVTretail31")
                .appendPath("detail").appendQueryParameter("tableName", "pages")
                .appendQueryParameter("oid", "EVTretail31-pag2").build());
        // For the downloaded event the receiver starts the guide home first. The detail screen is
        // then started by the home, which is why the test builds EventGuideController from this
        // intent and reads the detail intent from that activity.
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EventGuideController.class.getName(), home.getComponent().getClassName());
        GuideActivity opened = Robolectric.buildActivity(EventGuideController.class, home).setup().get();
        StartApp.settle(300);
        Intent detail = shadowOf(opened).getNextStartedActivity();
        assertEquals("com.pelnenix.bearing.client.eventguide.detail.DetailActivity", resolve(detail));
        // The link's "oid" query parameter must be carried into the detail intent as its "oid"
        // extra.
        assertEquals("EVTretail31-pag2", detail.getStringExtra("oid"));
    }

    // ---- the app's start and the user's steps

    /** From the app's start: downloads the event from the directory, then its splash opens the guide. */
    private static GuideActivity openEvent(String name) throws Exception {
        // Launches the directory and runs the queued jobs; the conference name appearing is the
        // sign that the directory list has loaded.
        Activity directory = StartApp.launch();
        ServiceHost.runEnqueuedJobs();
        until(directory, () -> screen(directory).contains("Bearing Developer Conference 2030"));
        // An event not on the first screen is searched for by the first word of its name; for
        // example, "Partner Kickoff (invitation only)" gives the query "Partner".
        if (!screen(directory).contains(name)) {
            MenuItem item = ((Toolbar) directory.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
            item.expandActionView();
            ((SearchView) item.getActionView()).setQuery(name.split(" ")[0], true);
            until(directory, () -> screen(directory).contains(name));
        }
        // The download service is bound before the tap that starts the download.
        ServiceHost.bind(EventDownloadService.class);
        click(directory.getWindow().getDecorView(), name);
        // The directory's tap starts EventDownloadingActivity, which then starts the splash. Each
        // one is built from its recorded intent, because Robolectric does not start them itself.
        Activity downloading = Robolectric.buildActivity(EventDownloadingActivity.class,
                nextStarted(directory, EventDownloadingActivity.class)).setup().get();
        Intent splashIntent = nextStarted(downloading, SplashController.class);

        Activity splash = Robolectric.buildActivity(SplashController.class, splashIntent).setup().get();
        assertTrue(screen(splash).toString(), screen(splash).contains(name));
        // Advances the main looper by two seconds of virtual time so any delay the splash posts
        // elapses. After that the splash must have started the guide and be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent guideIntent = nextStarted(splash, EventGuideController.class);
        assertTrue(splash.isFinishing());
        GuideActivity guide = Robolectric.buildActivity(EventGuideController.class, guideIntent).setup().get();
        StartApp.settle(500);
        return guide;
    }

    /** Opens the side menu, as a swipe from the edge does. */
    private static void openMenu(GuideActivity guide) {
        guide.openDrawer();
        // the frames of its slide (Robolectric draws none: the drawer would stay where it was)
        DrawerLayout drawerLayout = guide.findViewById(R.id.drawer_layout);
        // Sixty frames of 16 ms each, about 960 ms in all, each followed by computeScroll so the
        // drawer's scroller advances and the drawer ends fully open.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawerLayout.computeScroll();
        }
        StartApp.settle(200);
    }

    private static View menu(GuideActivity guide) {
        // Used as the root for click, so text lookups stay inside the menu. A same-named card on
        // the home screen, such as the "Schedule" quick link, is not tapped instead.
        return guide.findViewById(R.id.navigation_drawer);
    }

    private static void send(Uri uri) {
        // Delivers an ACTION_VIEW intent straight to the receiver with the application as context,
        // so any activity it starts is recorded on the application's shadow, not the guide's.
        new GlobalNavigationReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_VIEW, uri));
        StartApp.settle(100);
    }

    /** The class of the activity the intent resolves to through the manifest, null if none. */
    private static String resolve(Intent intent) {
        // An explicit component wins. Otherwise the package manager picks the activity, and a null
        // result means no manifest entry matches.
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info != null ? info.activityInfo.name : null;
    }

    private static Intent nextStarted(Activity activity, Class<? extends Activity> type) throws Exception {
        // peek leaves the intent queued so the wait does not consume it, and the following get
        // removes it. Checking the class also catches a screen that started something unexpected.
        until(activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the view showing the text (its nearest clickable view, or the list row holding it). */
    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text + " not on screen: " + screen(root), view);
        // Climbs to the nearest clickable ancestor, stopping at a direct child of an AdapterView,
        // since a list row's tap goes through its list.
        while (!view.isClickable() && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        // A non-clickable row is tapped through performItemClick with its adapter position and id,
        // so the list's item-click listener runs as it would for a real tap.
        if (view.getParent() instanceof android.widget.AdapterView && !view.isClickable()) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        StartApp.settle(300);
    }

    private static void until(Activity activity, BooleanSupplier condition) throws Exception {
        // Polls for up to 30 seconds of wall-clock time, calling StartApp.settle(100) between
        // checks. On timeout the failure message lists the texts on screen.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; screen: " + screen(activity), System.currentTimeMillis() < end);
            StartApp.settle(100);
        }
    }
}
