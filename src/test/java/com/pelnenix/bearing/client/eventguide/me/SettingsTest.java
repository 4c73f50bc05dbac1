package com.pelnenix.bearing.client.eventguide.me;

import static com.pelnenix.bearing.StartApp.screen;
import static com.pelnenix.bearing.client.eventguide.me.MeApp.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;

import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.game.model.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings screen of the Attendee Week (a game event): the player's game settings, changed there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SettingsTest {

    @Before
    public void startServer() throws Exception {
        MeApp.startServer();
        Player.resetCurrentPlayer();                                             // a new app: no player in memory yet
    }

    @Test
    public void settingsShowAndChangeThePlayersGameSettings() throws Exception {
        Activity settings = MeApp.open(MeApp.openEvent(), "nx://settings");
        // The switch label appears before the player has loaded, and the switch stays disabled
        // until then, so both waits come before reading its state.
        until(settings, () -> screen(settings).contains(settings.getString(R.string.settings_game_participate)));
        SwitchCompat participate = settings.findViewById(R.id.settings_game_participate);
        until(settings, participate::isEnabled);                                 // the player is loaded
        // The player starts opted in, so the participation switch is checked.
        assertTrue(participate.isChecked());
        assertTrue(screen(settings).contains(settings.getString(R.string.settings_game_visible)));

        participate.performClick();                                              // leave the game
        // Success is read from Player rather than from the switch, and Boolean.TRUE.equals also
        // covers a null value from isOptedOut.
        until(settings, () -> Boolean.TRUE.equals(Player.getCurrentPlayer().isOptedOut()));
        assertFalse(participate.isChecked());
    }
}
