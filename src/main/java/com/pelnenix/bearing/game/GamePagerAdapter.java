/*
 * Supplies the three game pager pages in order: progress, leaderboard and rules. getItem and
 * getPageTitle use the same position mapping, so getCount must stay in step with both switches.
 */
package com.pelnenix.bearing.game;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class GamePagerAdapter extends FragmentPagerAdapter
{
    public GamePagerAdapter(final FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(final int position)
    {
        switch (position)
        {
            case 0:
                return new MyProgressFragment();
            case 1:
                return new LeaderboardFragment();
            case 2:
                return new RulesFragment();
            default:
                // Positions outside 0 to 2 yield null; a count of 3 keeps the pager from asking
                // for them.
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(final int position)
    {
        switch (position)
        {
            case 0:
                return MyProgressFragment.TITLE;
            case 1:
                return LeaderboardFragment.TITLE;
            case 2:
                return RulesFragment.TITLE;
            default:
                return "";
        }
    }

    @Override
    public int getCount()
    {
        return 3;
    }
}
