/*
 * Opens the game event from the launcher through GameApp and checks the current player in several
 * situations. It covers how Player.loadCurrentPlayer picks the player online and offline, how a
 * login merges the anonymous player into the user's, and how a visibility update is sent or kept
 * locally. It also covers how actions done offline are queued and sent later, and what the game
 * screens show offline or after opting out. Calls that may reach the network run through
 * StartApp.background. Work the app queues for the game service runs only when GameJobs.runWork is
 * called.
 */
package com.pelnenix.bearing.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.controller.BaseGameActivity;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.model.PlayerAction;
import com.pelnenix.bearing.game.service.GameJobs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The game's player on the game event, from the app's start: where the current player comes from, the merge of the
 * anonymous player on login, its visibility setting; then the offline paths the game rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class GamePlayerTest {
    /**
     * The application's content resolver, used by the tests' own queries and passed to the Player
     * calls that take it.
     */
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        GameApp.startServer();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void currentPlayerIsAnonymousTemporaryFromTheDatabaseThenRemote() throws Exception {
        // The first load, online, gives a remote player that holds an anonymous access token.
        GameApp.openGameEvent();
        Player anonymous = current();
        assertFalse(anonymous.isLocal());
        assertTrue(anonymous.getAnonymousAccessToken() != null);

        // With the stored player cleared and the device offline, the next load creates a local
        // player with a new UUID and four player_progress rows for it.
        Player.clearCurrentPlayer(resolver);
        GameApp.setOnline(false);
        Player temporary = current();
        assertTrue(temporary.isLocal());
        assertNotEquals(anonymous.getUUID(), temporary.getUUID());
        assertEquals(4, progressRows(temporary.getUUID()));

        // resetCurrentPlayer drops only the player held in memory, so this load must find the
        // temporary player again, with the same UUID.
        Player.resetCurrentPlayer();
        assertEquals(temporary.getUUID(), current().getUUID());

        // Back online, the load turns the local player into a remote one with a token and keeps
        // its UUID.
        GameApp.setOnline(true);
        Player remote = current();
        assertFalse(remote.isLocal());
        assertEquals(temporary.getUUID(), remote.getUUID());
        assertTrue(remote.getAnonymousAccessToken() != null);
    }

    @Test
    public void loggingInMergesTheAnonymousPlayerIntoTheUsers() throws Exception {
        BaseGameActivity event = (BaseGameActivity) GameApp.openGameEvent();
        current();
        // The action is queued as work for the game service. runWork(2) waits until two works are
        // queued and then runs both, so the score below is read after they are handled.
        event.registerPlayerAction(PlayerAction.TriggerName.VIEW_ATTENDEE_LIST);
        GameJobs.runWork(2);   // the guide's home shown, then the attendee list
        assertFalse(Player.getCurrentPlayer().isVisibleOnLeaderboard());

        // logIn returns the redirect URI the app would receive. Authenticating with it removes the
        // anonymous token, makes the player visible on the leaderboard and keeps the 30 points
        // from the earlier action.
        Uri loggedIn = logIn("attendee@example.com", "bearing");
        assertTrue(StartApp.background(() -> new AuthenticationHelper().authenticateWithHubResponseUri(loggedIn)));

        Player merged = Player.getCurrentPlayer();
        assertTrue(AuthenticationHelper.isAuthenticated());
        assertNull(merged.getAnonymousAccessToken());
        assertTrue(merged.isVisibleOnLeaderboard());
        assertTrue(merged.getScore() >= 30);
        assertTrue(merged.getRank() >= 1);
    }

    @Test
    public void visibilityIsUpdatedOnTheServerOrKeptLocallyWhenOffline() throws Exception {
        GameApp.openGameEvent();
        Player player = current();

        // Online, the visibility change goes to the server, so no pending settings update is
        // recorded for the event.
        StartApp.background(() -> {
            player.update(resolver, false, false);
            return null;
        });
        assertFalse(Player.getCurrentPlayer().isVisible());
        assertFalse(PreferencesHelper.havePlayerSettingsBeenUpdated(GameApp.EVENT_OID));

        // Offline, the new visibility is still applied to the current player, and the event's
        // player settings are marked as updated.
        GameApp.setOnline(false);
        StartApp.background(() -> {
            Player.getCurrentPlayer().update(resolver, true, false);
            return null;
        });
        assertTrue(Player.getCurrentPlayer().isVisible());
        assertTrue(PreferencesHelper.havePlayerSettingsBeenUpdated(GameApp.EVENT_OID));
    }

    @Test
    public void actionsDoneOfflineAreUploadedWhenBackOnline() throws Exception {
        BaseGameActivity event = (BaseGameActivity) GameApp.openGameEvent();
        current();

        // Offline, the attendee-list action is scored locally at 30 points and remains as one
        // stored action.
        GameApp.setOnline(false);
        event.registerPlayerAction(PlayerAction.TriggerName.VIEW_ATTENDEE_LIST);
        GameJobs.runWork(2);   // the guide's home shown, then the attendee list
        assertEquals(Integer.valueOf(30), Player.getCurrentPlayer().getScore());
        assertEquals(1, GameTest.storedActions());

        // Once online, handling the next action's work also uploads the queued action and empties
        // the table. Reloading from the server then gives the same 30.
        GameApp.setOnline(true);
        event.registerPlayerAction(PlayerAction.TriggerName.TAP_BANNER);
        GameJobs.runWork(1);
        assertEquals(0, GameTest.storedActions());
        Player reloaded = StartApp.background(() -> Player.getCurrentPlayer().reloadPlayer(resolver, GameApp.EVENT_OID));
        assertEquals(Integer.valueOf(30), reloaded.getScore());
    }

    @Test
    public void leaderboardOfflineShowsItsOfflineState() {
        Activity event = GameApp.openGameEvent();
        // The network goes off only after the event is open, and the leaderboard is item 1 of the
        // hub's pager.
        GameApp.setOnline(false);
        Activity game = GameApp.openGame(event);
        ((ViewPager) game.findViewById(R.id.game_pager)).setCurrentItem(1);

        assertTrue(GameApp.waitFor(game, "The leaderboard can't be loaded while you are offline."));
    }

    @Test
    public void playerWhoOptedOutSeesTheGameDisabled() throws Exception {
        Activity event = GameApp.openGameEvent();
        Player player = current();
        StartApp.background(() -> {
            // The player is updated with both flags true before the hub opens, and the hub then
            // shows its unavailable message.
            player.update(resolver, true, true);
            return null;
        });

        Activity game = GameApp.openGame(event);

        assertTrue(GameApp.waitFor(game, "The game is not available to you."));
    }

    /**
     * Loads the event's current player off the main thread, since the load may reach the server.
     */
    private Player current() throws Exception {
        return StartApp.background(() -> Player.loadCurrentPlayer(resolver, GameApp.EVENT_OID));
    }

    /**
     * Counts the player_progress rows stored for that player on the game event.
     */
    private int progressRows(String playerUuid) {
        try (Cursor cursor = resolver.query(GameContentProvider.getUri("player_progress"), null,
                "event_oid = ? and player_uuid = ?", new String[] { GameApp.EVENT_OID, playerUuid }, null)) {
            return cursor.getCount();
        }
    }

    /** The app's login page for the event, filled in and sent as its web view would: the redirect to the app. */
    private static Uri logIn(String email, String password) throws Exception {
        // The authorization URL for the event serves the login page, and posting the form to it
        // does what the web view's submit would.
        URL url = new URL(AuthenticationHelper.buildAuthorizationUrl(null, GameApp.EVENT_OID, false));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so the 302 and its Location header, the URI back to the app,
        // stay readable.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }
}
