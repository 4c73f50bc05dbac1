package com.pelnenix.bearing.game;

import static com.pelnenix.bearing.StartApp.background;
import static com.pelnenix.bearing.StartApp.activityClass;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.ServiceHost;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventDownloadService;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.stub.server.CompassStubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** The game tests' way through the app: its start, the game event opened from the directory, the game hub. */
final class GameApp {
    static final String EVENT_OID = "EVTmedsum31";
    static final String EVENT_NAME = "Northern Medical Summit";

    private GameApp() {
    }

    static void startServer() throws Exception {
        // The certificate is trusted before the server starts, so the app's first request to it
        // succeeds.
        CompassStubServer.trustServerCertificate();
        CompassStubServer.startShared(CompassStubServer.DEFAULT_PORT);
    }

    /**
     * The app from its launcher (first-run startup done); the user searches the directory for the game event and taps
     * it: the event downloads, its splash shows, then the guide: the activity of the opened event.
     */
    static Activity openGameEvent() {
        try {
            Player.resetCurrentPlayer();   // a fresh start: no player in memory (the app's process is new)
            Activity directory = StartApp.launch();
            StartApp.runJobs();
            MenuItem search = ((Toolbar) directory.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
            search.expandActionView();
            ((SearchView) search.getActionView()).setQuery(EVENT_NAME.split(" ")[0], true);
            assertTrue("the directory lists " + EVENT_NAME, waitFor(directory, EVENT_NAME));
            // find needs a view whose whole text is EVENT_NAME, while waitFor only needs the text
            // to contain it.
            View item = find(directory.getWindow().getDecorView(), EVENT_NAME);
            // The matching text view is usually not clickable itself, so the climb goes up to the
            // first clickable ancestor.
            while (!item.isClickable() && item.getParent() instanceof View) {
                item = (View) item.getParent();
            }
            // The service is bound before the tap, which starts the download.
            ServiceHost.bind(EventDownloadService.class);
            item.performClick();
            Activity current = directory;
            // The wait is capped at 60 s of wall-clock time. On timeout the last activity reached
            // is returned, not the guide, so callers must check its type.
            long end = System.currentTimeMillis() + 60000;
            while (!(current instanceof EventGuideController) && System.currentTimeMillis() < end) {
                StartApp.settle(200);
                // The main looper clock is advanced 1 s per turn so the splash's delayed start can
                // fire.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the splash's delay
                current = follow(current);                                        // downloading, splash, guide
            }
            return current;
        } catch (Exception e) {
            // Checked exceptions are wrapped so callers need no throws clause. AssertionError is
            // not an Exception, so assertion failures pass through unwrapped.
            throw new IllegalStateException(e);
        }
    }

    /** Follows nx://game from the activity, as the guide's links and menu do: the game hub. */
    static Activity openGame(Activity from) {
        // The intent is only recorded here; follow builds the activity it names.
        from.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(from, "nx://game"));
        return follow(from);
    }

    /** Starts the activities the app has started, in turn, as Android would: the last one. */
    static Activity follow(Activity current) {
        Context context = RuntimeEnvironment.getApplication();
        Intent next;
        // Each call removes one started intent, so every activity is built in turn and the last
        // one is returned. If none was started, current is returned unchanged.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            String name = next.getComponent() != null ? next.getComponent().getClassName() : null;
            if (name == null) {
                // An intent without a component is resolved the way Android would, and the test
                // fails if no activity handles it.
                ResolveInfo info = context.getPackageManager().resolveActivity(next, 0);
                assertNotNull("an activity handles " + next, info);
                name = info.activityInfo.name;
            }
            current = Robolectric.buildActivity(activityClass(name), next).setup().get();
            // Settling after each launch lets activities started from onCreate or onResume be
            // queued before the next poll.
            StartApp.settle(3000);
        }
        return current;
    }

    /** Drives the main looper until the activity shows the text (up to 20 s). */
    static boolean waitFor(Activity activity, String text) {
        // The deadline uses wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            StartApp.settle(300);
            for (String shown : StartApp.texts(activity)) {
                if (shown.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The device's network on (mobile data) or off. */
    static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Wi-Fi is removed so mobile is the only network. When offline there is no active network
        // at all.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(manager).setActiveNetworkInfo(online ? mobile : null);
    }

    /**
     * Depth-first search returning the first TextView whose entire text equals text, or null if
     * none matches. contentEquals also matches styled text.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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

}
