package com.pelnenix.bearing.client.maps.view.overlay;

import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;

/**
 * An item shown on a map at a location.
 */
public interface ILocationItem {
    /**
     * Where the item is drawn on the map.
     */
    LocationWrapperFactory.BaseLocation getLocation();
}
