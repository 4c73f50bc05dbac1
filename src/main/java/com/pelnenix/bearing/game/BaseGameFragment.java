/*
 * Base for the game's fragments: each subclass supplies a title, which is sent as the view title
 * in game page-view analytics, and each fragment start and stop is passed on to the shared
 * application state monitor as an activity start or stop.
 */
package com.pelnenix.bearing.game;

import android.support.v4.app.Fragment;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.newrelic.agent.android.background.ApplicationStateMonitor;

public abstract class BaseGameFragment extends Fragment
{
    /**
     * Subclasses return the text recorded as the view title in page-view events.
     */
    abstract String getTitle();

    void logEventPageViewedMetrics()
    {
        final TrackedParameterMap params = new TrackedParameterMap();
        params.put(TrackedParameterType.VIEW_TITLE, getTitle());
        AnalyticsEngine.pageViewed(
                TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_GAME,
                null,
                null,
                params);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
