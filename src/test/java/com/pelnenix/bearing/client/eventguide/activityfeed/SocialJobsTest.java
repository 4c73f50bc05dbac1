/*
 * Exercises the activity feed and the social jobs end to end. Each test starts the Compass server,
 * opens the Community Social Summit through openEvent, and may log in through logIn. It then
 * drives the screens and checks both what they show and what the server holds, using its own HTTP
 * calls (call, serverFeed, serverComments). Robolectric records started activities without
 * launching them, so openFrom, openPostScreen and openComments read the started intent from the
 * application's shadow, and start builds the activity it resolves to. The social wall fetch is run
 * through GameJobs.runWork and uploads through SynchronizationClient, whose sync is stopped after
 * every test. Native graphics mode gives real bitmaps for the photo file and for the canvas
 * drawFrames draws on.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed;

import static com.pelnenix.bearing.StartApp.find;
import static com.pelnenix.bearing.StartApp.screen;
import static com.pelnenix.bearing.StartApp.activityClass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ServiceHost;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDownloadingActivity;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.CommentListActivity;
import com.pelnenix.bearing.client.eventguide.banner.BannerService;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.controller.SplashController;
import com.pelnenix.bearing.client.model.Notification;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.socialsharing.services.FetchSocialWallDataIntentService;
import com.pelnenix.bearing.client.socialsharing.views.SocialPostActivity;
import com.pelnenix.bearing.game.service.GameJobs;
import com.pelnenix.stub.server.CompassStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * The activity feed and the social jobs, from the app's start on the server stand-in's Community Social Summit
 * (EVTsocial33: two posts, one with five comments, six social wall posts, two banners, featured sponsors, two
 * notifications): feed tabs, social wall, posts with a photo and offline, comments, reports, the notifications
 * inbox, banners and the sponsors card; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialJobsTest {
    private static final String EVENT = "Community Social Summit";
    private static final String EVENT_OID = "EVTsocial33";
    /**
     * Base URL for the test's own calls to the server, on the same default port that startServer
     * opens it on.
     */
    private static final String SERVER = "https://localhost:" + CompassStubServer.DEFAULT_PORT;
    /**
     * The welcome post is the one openComments and the comment tests open. Both post texts serve
     * as markers that the event feed has loaded.
     */
    private static final String WELCOME_POST = "Welcome everyone! Badges are at the front desk.";
    private static final String KEYNOTE_POST = "The keynote starts in ten minutes.";

    /**
     * Trusts the server's certificate before starting the shared server on the default port, so
     * the app's and the test's HTTPS calls reach it.
     */
    @Before
    public void startServer() throws Exception {
        CompassStubServer.trustServerCertificate();
        CompassStubServer.startShared(CompassStubServer.DEFAULT_PORT);
    }

    /**
     * The sync client is a single shared instance that some tests start, so stopping it after each
     * test keeps one test's sync from running into the next.
     */
    @After
    public void stopSync() {
        SynchronizationClient.getInstance().stopSync();
    }

    @Test
    public void activityFeedShowsItsTabsAndKeepsTheLastTabViewed() throws Exception {
        Activity guide = openEvent();
        ActivityController<? extends Activity> feed = openFrom(guide, "Activity Feed");
        until(feed.get(), () -> screen(feed.get()).contains(WELCOME_POST));
        assertTrue(screen(feed.get()).contains("Event Feed"));
        ViewPager pager = feed.get().findViewById(R.id.activity_feed_pager);
        // The pager's current item tracks the tab: 0 for the event feed, 1 for the social wall
        // after the tap below.
        assertEquals(0, pager.getCurrentItem());

        click(feed.get(), "Social Wall");
        assertEquals(1, pager.getCurrentItem());
        // The first feed is paused and stopped before a new feed instance opens from the guide.
        // That new instance must come up on tab 1 by itself.
        feed.pause().stop();

        ActivityController<? extends Activity> again = openFrom(guide, "Activity Feed");
        until(again.get(), () -> ((ViewPager) again.get().findViewById(R.id.activity_feed_pager)).getCurrentItem() == 1);
    }

    @Test
    public void socialWallRefreshesThenPagesThroughOlderPosts() throws Exception {
        Activity feed = openFrom(openEvent(), "Activity Feed").get();
        click(feed, "Social Wall");
        // Each runWork(…, 1) call runs one fetch. This first one fills the wall, and the second
        // one below fetches the next page, so the older post appears while the first page's post
        // stays.
        GameJobs.runWork(FetchSocialWallDataIntentService.class, 1);   // the refresh the wall asks for
        until(feed, () -> screen(feed).contains("Keynote time #social33"));

        // the end of the list asks for the next page (on this tall screen, as soon as the first page shows)
        GameJobs.runWork(FetchSocialWallDataIntentService.class, 1);
        until(feed, () -> screen(feed).contains("Packing for #social33"));
        assertTrue(screen(feed).contains("Keynote time #social33"));
    }

    @Test
    public void postWithAPhotoAppearsOnTheWallAfterARefresh() throws Exception {
        Activity guide = openEvent();
        logIn();
        Activity feed = openFrom(guide, "Activity Feed").get();
        click(feed, "Social Wall");
        GameJobs.runWork(FetchSocialWallDataIntentService.class, 1);
        until(feed, () -> screen(feed).contains("Keynote time #social33"));

        click(feed, "Event Feed");   // posts are made from the event feed's tab (the wall's has no post button)
        // The post screen is opened from the event feed's floating button, which is why the tab is
        // switched back first.
        Activity post = openPostScreen(feed);
        click(post, post.getString(R.string.social_post_add_photo));
        // The add-photo button starts an ACTION_GET_CONTENT picker for a result. Feeding back a
        // file Uri acts as the user's choice of image.
        Intent pick = shadowOf(post).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // photoFile writes a small PNG into the cache directory; its file Uri is what the post
        // screen receives.
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile())));
        ((EditText) post.findViewById(R.id.social_post_edit_box)).setText("Sunrise over the Tagus");
        StartApp.settle(300);
        post.findViewById(R.id.social_post_submit_button).performClick();
        // Waits first for the server's feed to hold the text, then for the event feed to show it,
        // so the upload has finished before the on-screen check.
        until(feed, () -> serverFeed().contains("Sunrise over the Tagus"));   // reserved, uploaded, finished
        until(feed, () -> screen(feed).contains("Sunrise over the Tagus"));   // in the event feed
        assertFresh(card(feed, "Sunrise over the Tagus"));

        click(feed, "Social Wall");
        // The wall's visible page is pulled to refresh and the fetch job is then run. A tile
        // tagged with a link containing "/shared_photos/" shows that the uploaded photo reached
        // the wall.
        refresh(feed.findViewById(R.id.activity_feed_pager));
        GameJobs.runWork(FetchSocialWallDataIntentService.class, 1);
        until(feed, () -> findTagged(feed.getWindow().getDecorView(), "/shared_photos/") != null);
    }

    @Test
    public void commentsPageBackwardsAndAPostedCommentIsShownAndSent() throws Exception {
        Activity guide = openEvent();
        logIn();
        Activity comments = openComments(guide, WELCOME_POST);
        // Only the newer comments show at first, and the older "Thanks Kim!" does not. Tapping the
        // view-previous text loads the earlier ones, after which that text must be gone.
        until(comments, () -> screen(comments).contains("See you at the keynote."));
        assertTrue(screen(comments).contains("Next to the Expo Hall."));
        assertFalse(screen(comments).contains("Thanks Kim!"));

        click(comments, comments.getString(R.string.activity_feed_view_previous_comments));
        until(comments, () -> screen(comments).contains("Thanks Kim!"));
        assertFalse(screen(comments).contains(comments.getString(R.string.activity_feed_view_previous_comments)));

        ((EditText) comments.findViewById(R.id.comment_edit_box)).setText("Is there a cloakroom?");
        StartApp.settle(200);
        click(comments, comments.getString(R.string.activity_feed_comment_send));
        until(comments, () -> screen(comments).contains("Is there a cloakroom?"));
        assertFresh(card(comments, "Is there a cloakroom?"));
        // serverComments joins several pages of the server's comment list, so the new comment is
        // found on whichever page the server puts it.
        assertTrue(serverComments("EVTsocial33-post1").contains("Is there a cloakroom?"));
    }

    @Test
    public void reportedPostIsFlaggedOnTheServerAndShownReported() throws Exception {
        Activity guide = openEvent();
        logIn();
        Activity feed = openFrom(guide, "Activity Feed").get();
        until(feed, () -> screen(feed).contains(KEYNOTE_POST));
        // Opens the post's options menu from its card. The report text must be in the dialog, and
        // the list's first item is then tapped.
        card(feed, KEYNOTE_POST).findViewById(R.id.cc_social_feed_post_options_menu).performClick();
        StartApp.settle(300);
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(screen(options.getWindow().getDecorView()).contains(feed.getString(R.string.activity_feed_report)));
        ((AlertDialog) options).getListView().performItemClick(null, 0, 0);

        until(feed, () -> card(feed, KEYNOTE_POST).findViewById(R.id.cc_social_feed_reported).isShown());
        // Splits the server feed on post2's oid and keeps the text up to its "links" key, so the
        // flag is checked within that post's fields only and not in a later post.
        String post2 = serverFeed().split("\"oid\":\"EVTsocial33-post2\"")[1];
        assertTrue(post2, post2.substring(0, post2.indexOf("\"links\"")).contains("\"flag_includes_you\":true"));
    }

    @Test
    public void notificationsAreMarkedReadWhenLeftAndATapOpensItsScreen() throws Exception {
        Activity guide = openEvent();
        ActivityController<? extends Activity> inbox = openFrom(guide, "Notifications");
        until(inbox.get(), () -> screen(inbox.get()).contains("Doors open at 8:30 in the Expo Hall"));
        // The local store's notification_state 0 rows are the unread ones; both notifications of
        // the event start unread.
        assertEquals(2, SyncObject.findByCriteria(Notification.class, "notification_state = 0", (String) null).size());

        // Pausing the inbox is what marks the notifications read. Both local rows must move to
        // state 1, and the server's read marker for the event must reach the expected time.
        inbox.pause();
        until(inbox.get(), () -> SyncObject.findByCriteria(Notification.class, "notification_state = 1", (String) null).size() == 2);
        until(inbox.get(), () -> call("GET", "/notifications/read?event_oid=" + EVENT_OID, null, null)
                .contains("\"read_until\":\"2033-04-12T08:00:00Z\""));

        inbox.resume();
        click(inbox.get(), "Meet our gold sponsor Tidewater Networks");
        // The tap is read from the application's shadow. The intent's data host "detail" and its
        // "oid" extra identify the sponsor organization it opens.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("detail", opened.getData().getHost());
        assertEquals("EVTsocial33-org1", opened.getStringExtra("oid"));
    }

    @Test
    public void postMadeOfflineReachesTheServerOnceBackOnline() throws Exception {
        Activity guide = openEvent();
        logIn();
        // startSync(0) starts the sync before the network is switched off, so the post made next
        // has to wait for the connection.
        SynchronizationClient.getInstance().startSync(0);
        Activity feed = openFrom(guide, "Activity Feed").get();
        setOnline(false);

        Activity post = openPostScreen(feed);
        ((EditText) post.findViewById(R.id.social_post_edit_box)).setText("Written on the train to Lisbon");
        StartApp.settle(300);
        post.findViewById(R.id.social_post_submit_button).performClick();
        // Two seconds are allowed for a send that must not happen; the server feed must still lack
        // the text.
        StartApp.settle(2000);
        assertFalse(serverFeed().contains("Written on the train to Lisbon"));

        // Turning the network back on is not enough by itself here; sync is stopped and started
        // again so a new up sync runs.
        setOnline(true);
        SynchronizationClient.getInstance().stopSync();   // the next up sync
        SynchronizationClient.getInstance().startSync(0);
        until(feed, () -> serverFeed().contains("Written on the train to Lisbon"));
    }

    @Test
    public void bannersUnderACustomListRotate() throws Exception {
        Activity guide = openEvent();
        // The banner service is bound before the sponsors list opens, so banners can be shown
        // beneath it.
        ServiceHost.bind(BannerService.class);
        Activity sponsors = openFrom(guide, "Sponsors").get();
        until(sponsors, () -> screen(sponsors).contains("Brightline Coffee"));
        View banner = sponsors.findViewById(R.id.banner_image);
        // Banners are told apart by content description. After five seconds of virtual time on the
        // main looper, the next banner must be the one shown.
        until(sponsors, () -> banner.isShown() && "Tidewater banner".contentEquals(banner.getContentDescription()));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        StartApp.settle(300);
        assertEquals("Brightline banner", banner.getContentDescription().toString());
    }

    @Test
    public void guideSponsorCardShowsTheFeaturedSponsorsAndOpensOne() throws Exception {
        Activity guide = openEvent();
        // Sponsor logos carry no text, so they are found by content description. Only views with a
        // visible area count, hence the wait until the card is laid out.
        until(guide, () -> findDescribed(guide.getWindow().getDecorView(), "Tidewater Networks") != null);
        assertTrue(screen(guide).contains(guide.getString(R.string.card_featured_sponsors_header)));
        assertNotNull(findDescribed(guide.getWindow().getDecorView(), "Brightline Coffee"));
        // One organization is in the data but not featured, and the other is not a sponsor;
        // neither may show on the card.
        assertEquals(null, findDescribed(guide.getWindow().getDecorView(), "Quietpath Studio"));      // not featured
        assertEquals(null, findDescribed(guide.getWindow().getDecorView(), "Lisbon Makers Guild"));   // no sponsor

        Intent opened = tapLogo(guide, "Tidewater Networks");
        assertEquals("EVTsocial33-org1", opened.getStringExtra("oid"));
        Activity sponsor = start(opened).get();
        // The sponsor with a location shows that location's button along with Note and Bookmark.
        // The second sponsor has none and must still show its name and both actions.
        until(sponsor, () -> screen(sponsor).contains("Expo Hall"));   // its location's button
        assertTrue(screen(sponsor).toString(), screen(sponsor).containsAll(Arrays.asList("Tidewater Networks", "Note", "Bookmark")));

        Activity noLocation = start(tapLogo(guide, "Brightline Coffee")).get();   // a sponsor without a location
        until(noLocation, () -> screen(noLocation).containsAll(Arrays.asList("Brightline Coffee", "Note", "Bookmark")));
    }

    // ---- the rules the jobs rest on

    @Test
    public void blankCommentIsRefused() throws Exception {
        Activity guide = openEvent();
        logIn();
        Activity comments = openComments(guide, WELCOME_POST);
        until(comments, () -> screen(comments).contains("See you at the keynote."));
        // Counts the "share_comments" occurrences across the server's comment pages. split yields
        // one more piece than there are matches (for example, 5 matches give 6 pieces), so an
        // equal count before and after shows nothing was added.
        int before = serverComments("EVTsocial33-post1").split("share_comments").length;

        ((EditText) comments.findViewById(R.id.comment_edit_box)).setText("   ");
        Button send = comments.findViewById(R.id.comment_send_button);
        // A whitespace-only text leaves the send button disabled. The click is still sent, and the
        // server's count must stay the same after a second.
        assertFalse(send.isEnabled());
        send.performClick();
        StartApp.settle(1000);
        assertEquals(before, serverComments("EVTsocial33-post1").split("share_comments").length);
    }

    @Test
    public void postButtonOfALoggedOutUserOpensTheLogin() throws Exception {
        Activity feed = openFrom(openEvent(), "Activity Feed").get();
        // Logged out, the floating post button must start some screen, and that screen must not be
        // the post screen.
        feed.findViewById(R.id.list_floating_action_button).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertFalse(SocialPostActivity.class.getName().equals(resolve(next)));
    }

    // ---- the way through the app

    private Activity openEvent() throws Exception {
        Activity directory = StartApp.launch();
        ServiceHost.runEnqueuedJobs();
        until(directory, () -> screen(directory).contains("Bearing Developer Conference 2030"));
        MenuItem search = ((Toolbar) directory.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Community", true);
        until(directory, () -> screen(directory).contains(EVENT));
        ServiceHost.bind(EventDownloadService.class);
        click(directory, EVENT);
        // Each screen on the way is built by start from the intent the previous one started:
        // download, then splash, then the guide after two seconds of virtual time.
        Activity downloading = start(nextStarted(directory, EventDownloadingActivity.class)).get();
        Activity splash = start(nextStarted(downloading, SplashController.class)).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Activity guide = start(nextStarted(splash, EventGuideController.class)).get();
        StartApp.settle(500);
        return guide;
    }

    /** Taps the text (a launch item) in the activity and starts the screen it opens. */
    private ActivityController<? extends Activity> openFrom(Activity activity, String text) throws Exception {
        // Waits until the text is on screen, and clears earlier started intents, so the intent
        // read after the tap is the one this tap started.
        until(activity, () -> find(activity.getWindow().getDecorView(), text) != null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        click(activity, text);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(text + " opened nothing", intent);
        return start(intent);
    }

    private Activity openPostScreen(Activity feed) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        feed.findViewById(R.id.list_floating_action_button).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SocialPostActivity.class.getName(), resolve(intent));
        return start(intent).get();
    }

    private Activity openComments(Activity guide, String post) throws Exception {
        Activity feed = openFrom(guide, "Activity Feed").get();
        until(feed, () -> screen(feed).contains(post));
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        card(feed, post).findViewById(R.id.cc_social_feed_comments).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CommentListActivity.class.getName(), resolve(intent));
        return start(intent).get();
    }

    private ActivityController<? extends Activity> start(Intent intent) {
        // activityClass turns the resolved class name into the class that buildActivity needs.
        // setup takes the activity through create, start, post-create, resume and visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(resolve(intent)), intent).setup();
        StartApp.settle(1000);
        return controller;
    }

    /** Taps the logo described by the sponsor's name: the screen it opens. */
    private static Intent tapLogo(Activity guide, String sponsor) {
        View logo = findDescribed(guide.getWindow().getDecorView(), sponsor);
        // Climbs from the described image to its first clickable ancestor, whose tap opens the
        // sponsor; the started intent is read from the application's shadow.
        while (!logo.isClickable()) {
            logo = (View) logo.getParent();
        }
        logo.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The card of the feed post showing the text. */
    private static View card(Activity feed, String text) {
        View view = find(feed.getWindow().getDecorView(), text);
        // Climbs from the text's view up to the enclosing view with id cc_social_feed_bottom_card.
        // The post's option and comment buttons are looked up inside that card.
        while (view.getId() != R.id.cc_social_feed_bottom_card) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The card's age text is that of an item just made. */
    private static void assertFresh(View card) {
        String age = ((TextView) card.findViewById(R.id.cc_social_feed_time_elapsed)).getText().toString();
        // Accepts "0 min", "0 mins", "1 min" or "1 mins", that is, an age of under about two
        // minutes.
        assertTrue(age, age.matches("[01] mins?"));
    }

    /** Pulls the swipe-refresh layout of the shown page down, as the user's gesture does. */
    private static void refresh(ViewPager pager) throws Exception {
        SwipeRefreshLayout layout = findSwipeRefresh(pager);
        // SwipeRefreshLayout gives no public way to fire its listener, so the private mListener
        // field is read by reflection. setRefreshing(true) does not call the listener itself, so
        // onRefresh is invoked directly after it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static SwipeRefreshLayout findSwipeRefresh(View view) {
        // A depth-first search returns the first SwipeRefreshLayout that is shown and has a
        // visible area on screen, which picks the pager's visible page rather than one laid out
        // off screen.
        if (view instanceof SwipeRefreshLayout && view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            return (SwipeRefreshLayout) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SwipeRefreshLayout found = findSwipeRefresh(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static File photoFile() throws Exception {
        // A 64x48 bitmap filled with one colour is written as PNG into the cache directory; the
        // quality value 100 has no effect for PNG.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(240, 160, 40));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sunrise.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void logIn() throws Exception {
        // Posts the login form to the authorization URL without following redirects, so the
        // Location header of the server's reply can be read and handed to the helper.
        HttpURLConnection connection = (HttpURLConnection) new URL(AuthenticationHelper.buildAuthorizationUrl(null, EVENT_OID, false)).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode("attendee@example.com", "UTF-8") + "&password=bearing").getBytes(StandardCharsets.UTF_8));
        }
        Uri loggedIn = Uri.parse(connection.getHeaderField("Location"));
        // The helper runs on its own thread while this thread keeps settling. task.get() then
        // rethrows any failure, and the result must be true.
        java.util.concurrent.FutureTask<Boolean> task = new java.util.concurrent.FutureTask<>(
                () -> new AuthenticationHelper().authenticateWithHubResponseUri(loggedIn));
        Thread thread = new Thread(task);
        thread.start();
        while (thread.isAlive()) {
            StartApp.settle(100);
        }
        assertTrue(task.get());
    }

    private static String serverFeed() {
        // Reads the event's shares with the user's access token, so it is used only after logIn.
        return call("GET", "/client/v3/user/events/" + EVENT_OID + "/shares", null, User.getInstance().getAccessToken());
    }

    private static String serverComments(String post) {
        StringBuilder all = new StringBuilder();
        String path = "/client/v3/user/events/" + EVENT_OID + "/shares/" + post + "/comments";
        // Fetches pages 1 to 9 and joins their bodies. call asserts status 200, so each of those
        // nine pages must answer 200 even when it holds no comments.
        for (int page = 1; page < 10; page++) {
            all.append(call("GET", path + "?page=" + page, null, User.getInstance().getAccessToken()));
        }
        return all.toString();
    }

    private static String call(String method, String path, String body, String accessToken) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
            connection.setRequestMethod(method);
            if (accessToken != null) {
                // The token is sent in an "Access-Token" header only when one is given; the
                // notifications read call passes null.
                connection.setRequestProperty("Access-Token", accessToken);
            }
            assertEquals(method + " " + path, 200, connection.getResponseCode());
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // With the \A delimiter, next() returns the whole body as one token; an empty body
                // gives "".
                return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
        } catch (java.io.IOException e) {
            // The IOException is rethrown unchecked, so the lambdas passed to until can call this
            // method.
            throw new IllegalStateException(e);
        }
    }

    /** The device's network on (mobile data) or off. */
    private static void setOnline(boolean online) {
        // Makes mobile data the only network. Wi-Fi info is cleared, and the active network is the
        // mobile one when online and none when offline, so code asking the connectivity manager
        // sees the chosen state.
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(manager).setActiveNetworkInfo(online ? mobile : null);
    }

    private static String resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // An intent that matches no activity fails the test here rather than returning null.
        assertNotNull("no activity for " + intent, info);
        return info.activityInfo.name;
    }

    private static Intent nextStarted(Activity activity, Class<? extends Activity> type) throws Exception {
        until(activity, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the view showing the text (its nearest clickable view, or the list row holding it). */
    private static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull(text + " not on screen: " + screen(activity), view);
        while (!view.isClickable() && !(view.getParent() instanceof android.widget.AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof android.widget.AdapterView && !view.isClickable()) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        // Half a second of virtual time on the main looper for the tap's animation, then drawn
        // frames so that animations driven by drawing reach their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // the time a tap's animation takes
        drawFrames(activity);
        StartApp.settle(300);
    }

    /** Draws the window as the device's frames would (Robolectric draws none): animations run on draws, e.g. a pager's scroll, end. */
    private static void drawFrames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Drawing is skipped until the window has a size, since a bitmap of zero width or height
        // cannot be created.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
            for (int frame = 0; frame < 2; frame++) {
                root.draw(canvas);
                StartApp.settle(100);
            }
        }
    }

    /** The shown view whose content description is the text. */
    private static View findDescribed(View view, String text) {
        // A view that is not shown or has no visible area is pruned along with its whole subtree,
        // so off-screen pages and rows never match.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        // String.valueOf turns a missing description into "null", so a view without one matches no
        // sponsor name.
        if (text.contentEquals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findDescribed(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view tagged with a string containing the text (a social wall tile is tagged with its link). */
    private static View findTagged(View view, String text) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        // Only String tags are compared, and a tag matches when it contains the text anywhere,
        // such as a path segment of a link.
        if (view.getTag() instanceof String && ((String) view.getTag()).contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void until(Activity activity, BooleanSupplier condition) throws Exception {
        // Polls for up to 45 seconds of wall-clock time, calling StartApp.settle(100) between
        // checks. On timeout the failure message lists the texts on screen.
        long end = System.currentTimeMillis() + 45000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out; screen: " + screen(activity), System.currentTimeMillis() < end);
            StartApp.settle(100);
        }
    }
}
