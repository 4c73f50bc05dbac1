package com.pelnenix.bearing.game;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;

/**
 * The game as a screen sees it: whether the game is on (app feature "game" and the selected event's GAME feature),
 * and whether the screen should still register its player action (not again after a rotation).
 */
public class GameState implements Parcelable {
    private boolean registerPlayerAction = true;

    public GameState() {
    }

    GameState(Parcel source) {
        registerPlayerAction = source.readInt() != 0;
    }

    public boolean isGameEnabled() {
        return ApplicationSettings.isFeatureEnabled("game") && Event.isFeatureEnabled(Event.Feature.GAME);
    }

    public boolean shouldRegisterPlayerAction() {
        return registerPlayerAction;
    }

    public void setRegisterPlayerAction(boolean registerPlayerAction) {
        this.registerPlayerAction = registerPlayerAction;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(registerPlayerAction ? 1 : 0);
    }

    public static final Parcelable.Creator<GameState> CREATOR = new Parcelable.Creator<GameState>() {
        @Override
        public GameState createFromParcel(Parcel source) {
            return new GameState(source);
        }

        @Override
        public GameState[] newArray(int size) {
            return new GameState[size];
        }
    };
}
