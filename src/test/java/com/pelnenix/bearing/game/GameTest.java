/*
 * Opens the game event through GameApp and then its game hub, and checks what the hub's three tabs
 * show for the data the stub server gives this event. The last test acts in the app and compares
 * the local score with the server's. Tabs are chosen by index on the game_pager ViewPager, and
 * text on screen is awaited with GameApp.waitFor. storedActions is also used by GamePlayerTest to
 * count queued player actions.
 */
package com.pelnenix.bearing.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.game.service.GameJobs;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game of an event whose game is on (EVTmedsum31 of the server stand-in), from the app's start: the hub and its
 * tabs, my progress, the leaderboard, the rules, and player actions scored and uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Before
    public void setUp() throws Exception {
        GameApp.startServer();
    }

    @Test
    public void gameHubShowsItsThreeTabs() {
        Activity game = GameApp.openGame(GameApp.openGameEvent());

        assertTrue(game instanceof GameActivity);
        assertTrue(GameApp.waitFor(game, "My Progress"));
        assertTrue(StartApp.texts(game).contains("Leaderboard"));
        assertTrue(StartApp.texts(game).contains("Rules"));
    }

    @Test
    public void myProgressShowsScoreRankAndAchievementsPerCategory() {
        Activity game = GameApp.openGame(GameApp.openGameEvent());

        assertTrue(GameApp.waitFor(game, "Explore the summit"));
        assertTrue(StartApp.texts(game).contains("Connect"));
        assertTrue(StartApp.texts(game).contains("Open the schedule twice"));
        assertTrue(StartApp.texts(game).contains("+50"));
        // A new player has no score or rank yet. The rank shows as a dash, and none of the four
        // achievements or two categories is done.
        assertEquals("0", text(game, R.id.score));
        assertEquals("-", text(game, R.id.rank));
        assertEquals("0/4", text(game, R.id.achievements));
        assertEquals("0/2", text(game, R.id.categories));
    }

    @Test
    public void leaderboardShowsThePlayers() {
        Activity game = GameApp.openGame(GameApp.openGameEvent());
        ((ViewPager) game.findViewById(R.id.game_pager)).setCurrentItem(1);

        assertTrue(GameApp.waitFor(game, "Ines Berg"));
        assertTrue(StartApp.texts(game).contains("Top 10"));
        assertTrue(StartApp.texts(game).contains("105"));
        assertTrue(StartApp.texts(game).contains("Ola Nordmann"));
        assertTrue(StartApp.texts(game).contains("Log in to get on the leaderboard"));
    }

    @Test
    public void rulesLearnMoreShowsTheGameRules() {
        Activity game = GameApp.openGame(GameApp.openGameEvent());
        ((ViewPager) game.findViewById(R.id.game_pager)).setCurrentItem(2);
        assertTrue(GameApp.waitFor(game, "Learn more"));

        // Tapping Learn more starts the rules activity. The settle lets the click's work run
        // before follow picks up the started intent.
        GameApp.find(game.getWindow().getDecorView(), "Learn more").performClick();
        StartApp.settle(2000);
        Activity rules = GameApp.follow(game);

        assertTrue(GameApp.waitFor(rules, "The game ends Wed, Feb 5, 6:00 PM."));
        assertTrue(GameApp.waitFor(rules, "Open the schedule twice (50 points)"));
        assertTrue(GameApp.waitFor(rules, "Log in to join the leaderboard (10 points)"));
    }

    @Test
    public void actionsInTheAppCompleteTheirAchievements() throws Exception {
        Activity event = GameApp.openGameEvent();
        // The schedule achievement needs two visits, so this first visit alone scores nothing,
        // which the hub's 0 confirms.
        open(event, "nx://activities");                                   // once: the achievement wants it twice
        GameJobs.runWork(2);                                              // the guide's home shown, then the schedule
        Activity game = GameApp.openGame(event);
        assertTrue(GameApp.waitFor(game, "Explore the summit"));
        assertEquals("0", text(game, R.id.score));

        // Opening the attendee list gives 30 points and the second schedule visit completes the
        // 50-point achievement, giving 80 and two of the four achievements.
        open(game, "nx://attendees");
        GameJobs.runWork(1);
        Activity schedule = open(game, "nx://activities");
        GameJobs.runWork(1);

        // The completed achievement's message shows on the schedule screen itself.
        assertTrue(GameApp.waitFor(schedule, "Schedule explorer! You know what is on."));
        game = GameApp.openGame(schedule);
        assertTrue(GameApp.waitFor(game, "Explore the summit"));
        assertEquals("80", text(game, R.id.score));
        assertEquals("2/4", text(game, R.id.achievements));
        // the counted actions were uploaded (and dropped from the queue): the server scores them the same
        assertEquals(0, storedActions());
        Player player = StartApp.background(() -> Player.getCurrentPlayer()
                .reloadPlayer(RuntimeEnvironment.getApplication().getContentResolver(), GameApp.EVENT_OID));
        assertEquals(Integer.valueOf(80), player.getScore());
    }

    /** Follows the nx:// link from the activity, as the guide's links and menu do. */
    private static Activity open(Activity from, String url) {
        from.startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(from, url));
        return GameApp.follow(from);
    }

    /**
     * Counts the player actions still stored in the game content provider. The tests expect 0 once
     * the actions have been uploaded.
     */
    static int storedActions() {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(GameContentProvider.getUri("player_actions"), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Reads the text of the view with the given id, which must be a TextView in the activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
