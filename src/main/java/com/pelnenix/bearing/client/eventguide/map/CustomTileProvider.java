package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.maps.model.tileprovider.FilesystemTileSource;
import com.pelnenix.bearing.client.maps.model.tileprovider.MapTile;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;

/***
 * This is a TileProvider that handles the showing and caching of tiles.
 *
 */
public class CustomTileProvider implements TileProvider {

    private static final String TAG = CustomTileProvider.class.getSimpleName();

    private static final int LOADING_LINE_COLOR = Color.rgb(200, 192, 192);

    private FilesystemTileSource tileSource;
    private Drawable loadingTile;
    private Bitmap transparentTile;

    private LruCache<String, Bitmap> tileCache;

    /**
     * The cache budget is one sixteenth of the heap limit, in KB. With a 64 MB limit that is 65536
     * / 16 = 4096 KB.
     */
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 16;

    public CustomTileProvider(FilesystemTileSource source) {
        super();
        tileSource = source;

        initTileCache();
    }

    private void initTileCache() {
        tileCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are counted in KB to match the budget. A 256 px ARGB_8888 tile is 1024 *
                // 256 / 1024 = 256 KB, and an RGB_565 one is 128 KB.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * All tile caching and management should be cleared when the parent fragment
     * stops or closes
     */
    public void shutdown() {
        // Only the cache is cleared. The placeholder and transparent tiles are kept.
        tileCache.evictAll();
    }

    @Override
    public Tile getTile(int x, int y, int z) {
        // y is shifted by a per-zoom offset before the file lookup, while x is used as is.
        int shiftedY = shiftToFitScale(y, z);
        File tileDir = new File(tileSource.getBaseRelativePath());
        File tileFile = new File(tileDir, tileSource.getTileRelativeFilenameString(new MapTile(mapZoomToTile(z), x, shiftedY)));
        Tile tile = null;

        if (tileFile.exists()) {
            // Keyed by file path, so a placeholder stored after a failed load is served until it
            // is evicted.
            String tileCacheKey = tileFile.getPath();
            Bitmap image = tileCache.get(tileCacheKey);

            if (image == null) {
                BitmapDrawable drawable = (BitmapDrawable) tileSource.getDrawable(tileFile.getPath());

                // let's try to recover from a load failure with a placeholder
                if (drawable == null) {
                    drawable = (BitmapDrawable) getLoadingTile();
                }
                image = drawable.getBitmap();
                tileCache.put(tileCacheKey, image);
            }
            // Only decoded bitmaps are cached, so every request re-encodes a PNG.
            byte[] imageData = this.bitmapToData(image);

            tile = new Tile(image.getWidth(), image.getHeight(), imageData);
        } else {
            // A missing file at or above the minimum zoom gets a blank transparent tile. Below it,
            // NO_TILE tells the map that no tile exists there.
            if (z >= getMinZoom()) {
                Bitmap bitmap = getTransparentTile();
                byte[] data = bitmapToData(bitmap);

                tile = new Tile(bitmap.getWidth(), bitmap.getHeight(), data);
            } else {
                return TileProvider.NO_TILE;
            }
        }
        return tile;
    }

    /***
     * Calculate the minimum zoom level this tile set is scoped for
     * @return the minimum zoom value
     */
    public int getMinZoom() {
        int zoomFromSource = ImageMapHelper.minZoomForExistingTiles();

        return getMinZoom(zoomFromSource);
    }

    /** 
     * Maps a tile zoom level to the minimum map zoom level.
     * 
     * @param tileZoom tile zoom level
     * @return minimum available zoom level
     */
    public int getMinZoom(int tileZoom) {
        int minZoom;

        // Tile levels -2 and -1 map back to zoom 19 and 20. Level 0 and any other value give the
        // max, 21.
        switch (tileZoom) {
        case -2:
            minZoom = 19;
            break;
        case -1:
            minZoom = 20;
            break;
        case 0:
        default:
            minZoom = getMaxZoom();
            break;
        }
        return minZoom;
    }

    /***
     * This method converts a map zoom to a tile zoom relative to the max map zoom value (21),
     * so the max map zoom gives 0 and lower map zooms give negative values.
     *
     * @param mapZoom - the zoom level of the map
     * @return tileZoom - the actual tile level.
     */
    protected static int mapZoomToTile(int mapZoom) {
        // For example, map zoom 19 gives tile level -2.
        return mapZoom - getMaxZoom();
    }

    /***
     * Adjusts the y value by a fixed offset scaled to the zoom ratio of the given zoom level.
     * 
     * @param y - the original value to adjust
     * @param z - the zoom level to adjust to
     * @return new y value adjusted for this zoom factor
     */
    public static int shiftToFitScale(int y, int z) {
        int mapScaleRatio;
        int tileLevel = mapZoomToTile(z);

        // Example: z 20 is level -1 with ratio 2, so y 100 becomes 100 - 60 = 40. z 21, or any
        // level other than -1 and -2, uses ratio 4, an offset of 120.
        switch (tileLevel) {
            case -1:
                mapScaleRatio = 2;
                break;
            case -2:
                mapScaleRatio = 1;
                break;
            default:
                mapScaleRatio = 4;
                break;
        }
        return (y - (mapScaleRatio * 30));
    }

    private Drawable getLoadingTile() {
        if (loadingTile == null) {
            try {
                int tileSize;

                if (tileSource != null) {
                    tileSize = tileSource.getTileSizePixels();
                } else {
                    tileSize = 256;
                }
                Bitmap bitmap = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                // Grid lines fall every sixteenth of the tile, which is 16 px on a 256 px tile.
                final int tickBin = tileSize / 16;

                canvas.drawColor(Color.GRAY);
                paint.setColor(LOADING_LINE_COLOR);
                paint.setStrokeWidth(0);

                for (int line = 0; line < tileSize; line = line + tickBin) {
                    canvas.drawLine(0, line, tileSize, line, paint);
                    canvas.drawLine(line, 0, line, tileSize, paint);
                }
                loadingTile = new BitmapDrawable(ApplicationDelegate.getContext().getResources(), bitmap);
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the tile stays null, and creation is tried again on the next
                // call.
                CCLogger.error("TilesOverlay.java:getLoadingTile", "OutOfMemoryError getting loading tile");
                System.gc();
            }
        }
        return loadingTile;
    }

    /***
     * Passed back in the getTile method when we have no tile file to render.
     */
    private Bitmap getTransparentTile() {

        if (transparentTile == null) {
            try {
                int tileSize;

                if (tileSource != null) {
                    tileSize = tileSource.getTileSizePixels();
                } else {
                    tileSize = 256;
                }
                // A newly created ARGB_8888 bitmap is fully transparent.
                transparentTile = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                CCLogger.error("TilesOverlay.java:getTransparentTile", "OutOfMemoryError getting loading tile");
                System.gc();
            }
        }
        return transparentTile;
    }

    private byte[] bitmapToData(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static int getMaxZoom() {
        return 21;
    }
}
