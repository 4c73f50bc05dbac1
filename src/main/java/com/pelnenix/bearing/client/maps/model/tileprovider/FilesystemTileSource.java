package com.pelnenix.bearing.client.maps.model.tileprovider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.map.ImageMapHelper;

/**
 * The tiles of an image map as its tile package unzips them: below the base path, a folder per resolution
 * (tiles25, tiles50, tiles100) holding the tiles named column_row plus the extension (e.g. tiles100/1_0.png).
 */
public class FilesystemTileSource {
    private final int tileSizePixels;
    private final String extension;
    private String basePath;

    public FilesystemTileSource(int tileSizePixels, String extension) {
        this.tileSizePixels = tileSizePixels;
        this.extension = extension;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    /** The folder the tile names are relative to. */
    public String getBaseRelativePath() {
        return basePath;
    }

    public String getTileRelativeFilenameString(MapTile tile) {
        return "tiles" + ImageMapHelper.zoomLevelToResolution(tile.getZoomLevel()) + "/" + tile.getX() + "_" + tile.getY() + extension;
    }

    /** The image of the tile file, null if it can't be read. */
    public Drawable getDrawable(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? null : new BitmapDrawable(ApplicationDelegate.getContext().getResources(), bitmap);
    }

    public int getTileSizePixels() {
        return tileSizePixels;
    }
}
