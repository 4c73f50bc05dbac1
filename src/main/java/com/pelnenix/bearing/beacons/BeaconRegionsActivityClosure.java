/*
 * Turns a swipe-to-refresh gesture into a restart of loader 0, with the activity itself acting as
 * the loader callbacks.
 */
package com.pelnenix.bearing.beacons;

import android.support.v4.widget.SwipeRefreshLayout;

class BeaconRegionsActivityClosure implements SwipeRefreshLayout.OnRefreshListener {
    final BeaconRegionsActivity activity;
    BeaconRegionsActivityClosure(BeaconRegionsActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onRefresh() {
        activity.getLoaderManager().restartLoader(0, null, activity);
    }
}
