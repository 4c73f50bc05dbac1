package com.pelnenix.bearing.client.eventguide.detail.net;

import org.json.JSONObject;

import java.util.List;

/**
 * Told by {@link SessionExtrasFetcher} when the sessions' extras arrive (the "activity" objects) or the fetch fails.
 */
public interface IUpdatesSessionExtras {

    void finishedFetchingExtras(boolean failed, List<JSONObject> activities);
}
