/*
 * Shows two switches for the current player's game settings: taking part in the game and being
 * visible to other players. The switches start disabled. onResume loads the player of the selected
 * event on a background thread, sets both switches, then enables them and attaches the listener.
 * Each toggle writes both switch values to the player on a background thread.
 */
package com.pelnenix.bearing.client.eventguide.settings;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.game.model.Player;

/**
 * The content of the settings screen (layout settings_layout): the user's game settings, taking part in the game
 * and being shown to the other players, as the current player has them; a change updates the player.
 */
public class GameSettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private SwitchCompat participate;
    private SwitchCompat visible;
    private Player player;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_settings_fragment, container, false);
        participate = (SwitchCompat) view.findViewById(R.id.settings_game_participate);
        visible = (SwitchCompat) view.findViewById(R.id.settings_game_visible);
        // The switches stay disabled until a player is loaded, so no toggle can reach
        // onCheckedChanged before the player field is set.
        participate.setEnabled(false);
        visible.setEnabled(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final String eventOid = Event.getSelectedEventOid();
        final ContentResolver resolver = getActivity().getContentResolver();
        new AsyncTask<Void, Void, Player>() {
            @Override
            protected Player doInBackground(Void... params) {
                // With no selected event no player is loaded, and the switches stay disabled.
                return eventOid == null ? null : Player.loadCurrentPlayer(resolver, eventOid);
            }

            @Override
            protected void onPostExecute(Player loaded) {
                player = loaded;
                // The fragment may be detached by the time the load finishes; its views are then
                // left alone.
                if (!isAdded() || player == null) {
                    return;
                }
                // The listeners are removed while the loaded values are set, so those changes are
                // not written back to the player; they are attached again afterwards.
                participate.setOnCheckedChangeListener(null);
                visible.setOnCheckedChangeListener(null);
                // A null opt-out value counts as taking part, while visibility is on only for
                // TRUE.
                participate.setChecked(!Boolean.TRUE.equals(player.isOptedOut()));
                visible.setChecked(Boolean.TRUE.equals(player.isVisible()));
                participate.setEnabled(true);
                visible.setEnabled(true);
                participate.setOnCheckedChangeListener(GameSettingsFragment.this);
                visible.setOnCheckedChangeListener(GameSettingsFragment.this);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // Both switches are read on the main thread, so toggling either one sends the full pair.
        final Player changed = player;
        final boolean playerVisible = visible.isChecked();
        final boolean optedOut = !participate.isChecked();
        final ContentResolver resolver = getActivity().getContentResolver();
        // The update runs on the AsyncTask pool and its result is not checked.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> changed.update(resolver, playerVisible, optedOut));
    }
}
