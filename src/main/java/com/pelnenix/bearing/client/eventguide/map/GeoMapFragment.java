package com.pelnenix.bearing.client.eventguide.map;

import android.os.Bundle;

import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.google.android.gms.maps.GoogleMap;

/**
 * Passes an empty marker result to the parent only on the first load. Later empty results are
 * dropped.
 */
public class GeoMapFragment extends BaseExtendedMapFragment implements CCMapConstants, GoogleMap.OnMapLoadedCallback {

    /**
     * Keeps track of the first marker load.
     */
    boolean isFirstMarkerLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restore the value of the first marker load state
        isFirstMarkerLoad = (savedInstanceState == null) || savedInstanceState.getBoolean("is_first_marker_load");
    }

    /**
     * Only passes the callback on to the parent on the first marker load or when the flag is set.
     */
    @Override
    public void onNoMoreResults(boolean hasResults) {
        // Results with content always pass, and the flag clears after the first call either way.
        if (isFirstMarkerLoad || hasResults) {
            super.onNoMoreResults(hasResults);
        }
        // we've gotten the first load so mark that as false at this point
        isFirstMarkerLoad = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save the status of the first marker load to a bundle
        outState.putBoolean("is_first_marker_load", isFirstMarkerLoad);
    }
}
