package com.pelnenix.bearing.client.maps.model;

/**
 * A point of an image map, in pixels of the map's image at 100% (x to the right, y down from the top-left corner).
 */
public class MapPoint {
    public final int x;
    public final int y;

    public MapPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
