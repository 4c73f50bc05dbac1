package com.pelnenix.bearing.client.maps.model.tileprovider;

/**
 * A tile of an image map: its zoom level (0 for 100%, -1 for 50%, -2 for 25%) and its column and row.
 */
public class MapTile {
    /**
     * Zero or negative: each step down halves the scale, so -2 is 25%.
     */
    private final int zoomLevel;
    private final int x;
    private final int y;

    public MapTile(int zoomLevel, int x, int y) {
        this.zoomLevel = zoomLevel;
        this.x = x;
        this.y = y;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
