package com.pelnenix.bearing.client.debug.fragment;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.GameState;

/**
 * The selected event's game settings (nx://debugGame): whether the game is on, and a switch that has the player
 * settings fetched again.
 */
public class DebugGameFragment extends DebugFragment {

    @Override
    protected void build() {
        final String eventOid = Event.getSelectedEventOid();
        text("Game enabled: " + new GameState().isGameEnabled());
        if (eventOid != null) {
            toggle("Player settings up to date", PreferencesHelper.havePlayerSettingsBeenUpdated(eventOid),
                    checked -> PreferencesHelper.setPlayerSettingsUpdated(eventOid, checked));
        }
    }
}
