/*
 * Hosts the game screen by placing a GameFragment in the container, and exposes the inherited
 * log-in as a view click handler.
 */
package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.widget.GuideActivity;

public class GameActivity extends GuideActivity
{
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Skipped on recreation, since the fragment manager restores the existing fragment and
        // adding another would stack a duplicate.
        if (savedInstanceState == null)
        {
            final Fragment gameFragment = new GameFragment();
            gameFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, gameFragment, "game_fragment_tag")
                    .commit();
        }
    }

    public void logIn(final View view)
    {
        logIn();
    }
}
