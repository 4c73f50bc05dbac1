/*
 * Shows the game hub: a view pager of GamePagerAdapter pages linked to a tab bar, with each newly
 * selected page asked to log its page-view metrics.
 */
package com.pelnenix.bearing.game;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.R;

/**
 * The game hub (nx://game): the tabs My progress, Leaderboard and Rules of {@link GamePagerAdapter}.
 */
public class GameFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.game_fragment, container, false);
        final ViewPager pager = (ViewPager) view.findViewById(R.id.game_pager);
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        final GamePagerAdapter adapter = new GamePagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // instantiateItem hands back the page fragment at that position; every page must be a
        // BaseGameFragment or the cast fails.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((BaseGameFragment) adapter.instantiateItem(pager, position)).logEventPageViewedMetrics();
            }
        });
        ((TabLayout) view.findViewById(R.id.game_tabs)).setupWithViewPager(pager);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set on every start, so the title comes back when the user returns to the hub.
        getActivity().setTitle(R.string.game_title);
    }
}
