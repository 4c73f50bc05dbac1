package com.pelnenix.bearing.client.eventguide.map;

import android.app.Activity;
import android.view.View;

import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.view.popup.PopupHelper;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The markers a map shows, each with its location, and the popup of the marker tapped.
 */
public class MapOverlay {
    private final LinkedHashMap<Marker, LocationWrapperFactory.BaseLocation> locations = new LinkedHashMap<>();
    private final PopupHelper popupHelper;

    public MapOverlay(String mapOid) {
        popupHelper = new PopupHelper(mapOid);
    }

    public synchronized List<Marker> getMarkers() {
        return new ArrayList<>(locations.keySet());
    }

    public synchronized LocationWrapperFactory.BaseLocation getLocationForMarker(Marker marker) {
        return locations.get(marker);
    }

    public synchronized void setLocationForMarker(Marker marker, LocationWrapperFactory.BaseLocation location) {
        locations.put(marker, location);
    }

    public synchronized void clearAllMarkers() {
        locations.clear();
        popupHelper.dismiss();
    }

    public PopupHelper getPopupHelper() {
        return popupHelper;
    }

    /**
     * @return the popup of the marker's location, filled and ready to be shown over the target view (null if the
     * marker is not one of the overlay's)
     */
    public View showMarker(Marker marker, Activity activity, View targetView) {
        LocationWrapperFactory.BaseLocation location = getLocationForMarker(marker);
        return location == null ? null : popupHelper.show(activity, location, targetView);
    }
}
