package com.pelnenix.bearing.client.eventguide.gallery;

/**
 * How nx://gallery shows the photos: as a grid of thumbnails, or one photo at a time (the default).
 */
public enum GalleryMode {
    GRID,
    SLIDESHOW
}
