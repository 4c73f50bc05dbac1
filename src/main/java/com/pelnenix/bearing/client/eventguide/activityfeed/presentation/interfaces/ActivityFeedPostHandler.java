package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.interfaces;

/**
 * A page of the activity feed that the user can post to (its tabs' button calls it).
 */
public interface ActivityFeedPostHandler {

    void post();
}
