/*
 * Converts between the image map's zoom levels, pixel sizes and tile counts, checks whether tile
 * folders for zoom levels -2, -1 and 0 are present on disk, and keeps snapping an out-of-range
 * camera back onto the image. tilesExistLocallyForMap checks each resolution folder through
 * mapTilesExistInDirectory. It stores the results in static flags, which minZoomForExistingTiles
 * reads later, so the check must run first. The inner MapOverScrollListener compares the screen
 * positions of the map's corners with the visible rectangle. It picks an OutOfBounds mode and
 * turns the nearest point on the map's edge back into a LatLng to scroll to.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;

import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.File;

public class ImageMapHelper {

  private static final String TAG = "ImageMapHelper";

  /**
   * Null when the constructor was given no map; the instance methods and the listener read it
   * without a null check.
   */
  protected Map map;
  /**
   * Static, so they are shared by every instance; each call to tilesExistLocallyForMap overwrites
   * them.
   */
  private static boolean zoom25TilesExist, zoom50TilesExist, zoom100TilesExist;

  public ImageMapHelper(Map map) {
    if (map == null) {
      CCLogger.error("ImageMapHelper:init no map provided");
      // Returning here leaves map null; a map that is not IMAGE is only logged and still accepted
      // below.
      return;
    }
    if (Map.MapType.IMAGE != map.getType()) {
      CCLogger.warn("ImageMapHelper:init map " + map.getName() + " is NOT an IMAGE up");
    }
    this.map = map;
  }

  /**
   * given the value of a map zoom level, return the appropriate resolution
   *
   * @param zoomLevel map zoom level (i.e. -2, -1, 0)
   * @return resolution value (i.e. 25, 50, 100)
   */
  public static int zoomLevelToResolution(int zoomLevel) {
    // Each zoom step halves or doubles the resolution: -2 gives 100 * 0.25 = 25, -1 gives 50, 0
    // gives 100.
    return (Double.valueOf(100 * Math.pow(2, zoomLevel))).intValue();
  }

  /**
   * given the value of a map zoom level, return the resolution as a double scale factor. I.e. for
   * 100% return 1, 200% return 2, 400% return 4...
   */
  public static double scaleFactorForZoomLevel(int zoomLevel) {
    return Math.pow(2, zoomLevel);
  }

  public static int mapWidthAtZoomLevel(Map map, int zoomLevel) {
    if (map == null) {
      return 0;
    }
    // Rounds up so a partial pixel still counts; a width of 1001 at zoom -1 gives ceil(500.5) =
    // 501.
    return (int) Math.ceil(map.widthSetting() * scaleFactorForZoomLevel(zoomLevel));
  }

  public static int mapHeightAtZoomLevel(Map map, int zoomLevel) {
    if (map == null) {
      return 0;
    }
    return (int) Math.ceil(map.heightSetting() * scaleFactorForZoomLevel(zoomLevel));
  }

  public static int mapTileWidthCountAtZoomLevel(Map map, int zoomLevel) {

    if (map == null) {
      return 0;
    }
      // Rounds up so a partly filled last column still counts as a tile; 501 pixels with a tile
      // size of 256 gives ceil(1.96) = 2.
      return Double.valueOf(Math.ceil(mapWidthAtZoomLevel(map, zoomLevel) / (double) map.tileSizeSetting())).intValue();
  }

  public static int mapTileHeightCountAtZoomLevel(Map map, int zoomLevel) {
    if (map == null) {
      return 0;
    }
    // Same rounding as the width count; a height of 188 with 256-pixel tiles gives 1 row.
    return Double.valueOf(Math.ceil((mapHeightAtZoomLevel(map, zoomLevel) * 1D) / (map.tileSizeSetting() * 1D))).intValue();
  }

  /**
   *
   * @return the first zoom level for which tiles exist
   * locally.  For example, if tiles exist for levels -2 and -1, -2 will be returned
   */
  public static int minZoomForExistingTiles(){
    // Relies on the flags set by the last tilesExistLocallyForMap call, and returns 0 if that call
    // has not run or found nothing at lower zooms.
    if(zoom25TilesExist){
      return -2;
    } else if(zoom50TilesExist){
      return -1;
    }

    return 0;
  }

  /**
   * Returns the center position of the map rounding upwards.
   * The center position is the center of the complete map visual bounds (i.e. map.widthSetting() / 2, map.heightSetting() / 2)
   *
   * @return A LatLng with the coordinates of the map center position.
   */
  protected LatLng getCenter() {
    // Half of an odd size rounds up, so a 1001 x 751 map centres on (501, 376).
    int x = (int) Math.ceil(map.widthSetting() / 2F);
    int y = (int) Math.ceil(map.heightSetting() / 2F);
    return LocationWrapperFactory.mapPointToLatLng(new MapPoint(x, y));
  }

  protected boolean tilesExistLocally(String bundleIdentifier) {
    return tilesExistLocallyForMap(map, bundleIdentifier);
  }

  protected static String absoluteFolderPathForZoomLevel(int zoomLevel, Map map, String bundleIdentifier) {
    if (map == null) {
      return null;
    }
    // Yields a folder such as <tile base dir>/tiles50 for zoom -1, resolved to a full local path.
    return FilesystemUtil.getFullLocalPathFor(relativeFolderPathForZoomLevel(zoomLevel, map, bundleIdentifier));
  }

  private static String relativeFolderPathForZoomLevel(int zoomLevel, Map map, String bundleIdentifier) {
    if (map == null) {
      return null;
    }
    // Note: zoomLevel and actual resolution level are different: see zoomLevelToResolution conversion
    return map.getFullTileBaseDir(bundleIdentifier) + "/tiles" + zoomLevelToResolution(zoomLevel);
  }

  protected static boolean mapTilesExistInDirectory(File directory) {
    if (directory == null || !directory.exists() || !directory.isDirectory()) {
      return false;
    }
    // The required count comes from the database record named in the folder path; if that record
    // is not found it is 0, so any number of files passes this check.
    String[] files = directory.list();
    int neededTileCounts = getRequiredTileCountsFromMapFolderName(directory);
    if (files.length < neededTileCounts) {
      return false;
    }
    boolean tilesExistLocally = true;
    // Every entry must be a .png or a hidden dot-file; one other file fails the whole folder. An
    // empty folder whose required count is 0 passes.
    for (String file : files) {
      if (!file.endsWith(".png") && !file.startsWith(".")) {
        tilesExistLocally = false;
      }
    }
    return tilesExistLocally;
  }

  protected static int getRequiredTileCountsFromMapFolderName(File directory) {
    String oid = extractMapOidFromFolder(directory);
    int zoomLevel = extractZoomLevelFromFolder(directory);
    if (!TextUtils.isEmpty(oid)) {
      // The map is looked up again by the oid in the path rather than taken from the caller. A
      // tile grid of 2 columns by 1 row then requires 2 files.
      Map map = SyncObject.findFirstByOid(Map.class, oid);
      if (map != null) {
        return mapTileHeightCountAtZoomLevel(map, zoomLevel) * mapTileWidthCountAtZoomLevel(map, zoomLevel);
      }
    }
    return 0;
  }

  /**
   * Extracts the map OID from the file path of the tiles directory. I.e. in a directory of
   * .../map_tiles/super-awesome-map/tiles50
   * will return super-awesome-map
   */
  public static String extractMapOidFromFolder(File directory){
    String directoryPath = directory.getAbsolutePath();
    // Needs "/map_tiles/" after the start of the path; lastIndexOf picks the deepest match if the
    // segment repeats.
    if(TextUtils.isEmpty(directoryPath) ||
       !(directoryPath.lastIndexOf("/map_tiles/") > 0)){
      return null;
    }
    int mapOidIndex = directoryPath.lastIndexOf("/map_tiles/") + "/map_tiles/".length();
    if(!(mapOidIndex < directoryPath.length())){
      return null;
    }
    String tmpOid = directoryPath.substring(mapOidIndex);
    if(TextUtils.isEmpty(tmpOid)){
      return null;
    }
    // Rejects a path where a slash follows straight after "/map_tiles/", which would give an empty
    // oid.
    if(tmpOid.indexOf("/") <= 0 && tmpOid.contains("/")){
      return null;
    }
    // Takes everything up to the next slash; ".../map_tiles/abc/tiles50" gives "abc", and
    // ".../map_tiles/abc" gives "abc" as well.
    return tmpOid.substring(0, tmpOid.contains("/") ? tmpOid.indexOf("/") : tmpOid.length());
  }

  /**
   * Extracts the zoom level from the file path of the tiles directory. I.e. in a directory of
   * .../map_tiles/super-awesome-map/tiles50
   * will return -1
   */
  public static int extractZoomLevelFromFolder(File directory){
    String directoryPath = directory.getAbsolutePath();
    // "/map_tiles/" does not match here, because the character before "tiles" there is an
    // underscore, not a slash.
    if(TextUtils.isEmpty(directoryPath) || directoryPath.lastIndexOf("/tiles") == -1){
      return -2;
    }
    int tilesIndex = directoryPath.lastIndexOf("/tiles") + "/tiles".length();
    if(!(tilesIndex < directoryPath.length())){
      return -2;
    }
    String folderName = directoryPath.substring(tilesIndex);
    if(folderName.contains("/")){
      folderName = folderName.substring(0, folderName.indexOf("/"));
    }
    try{
      // Turns the resolution back into a zoom level: "tiles25" gives log2(0.25) = -2, and
      // "tiles100" gives 0. The cast truncates toward zero, so "tiles75" (log2 0.75 ≈ -0.42) gives
      // 0.
      double zoomLevel = Double.parseDouble(folderName) / 100D;
      if(zoomLevel != 0){
        return (int) (Math.log(zoomLevel)/Math.log(2));
      }
    }catch (NumberFormatException e){
      CCLogger.error(e.toString());
    }

    // Also reached when the folder name is not a number or parses to 0.
    return -2;
  }

  protected static boolean tilesExistLocallyForMap(Map map, String bundleIdentifier) {

    boolean tilesExistLocally = false;
    // Flags are reset before the null check, so a null map leaves all three false as well as
    // returning false.
    zoom25TilesExist = false;
    zoom50TilesExist = false;
    zoom100TilesExist = false;

    if (map == null) {
      return false;
    }
    // Zoom levels -2, -1 and 0 map to the folders tiles25, tiles50 and tiles100.
    zoom25TilesExist = mapTilesExistInDirectory(new File(absoluteFolderPathForZoomLevel(
            -2, map, bundleIdentifier)));
    zoom50TilesExist = mapTilesExistInDirectory(new File(absoluteFolderPathForZoomLevel(
            -1, map, bundleIdentifier)));
    zoom100TilesExist = mapTilesExistInDirectory(new File(absoluteFolderPathForZoomLevel(
            0, map, bundleIdentifier)));

    if(zoom25TilesExist || zoom50TilesExist || zoom100TilesExist){
      tilesExistLocally = true;
    }

    return tilesExistLocally;
  }

  public MapOverScrollListener getOverscrollListener() {
    return new MapOverScrollListener();
  }


  /**
   * Inner class that reads the outer map's size. initWithGoogleMap must be called before
   * getNearestMapPoint or getOutOfBoundsMode, which use its points without null checks.
   */
  class MapOverScrollListener {

    /*
     * The north-east and south-west screen points of the current visible bounds on the map.
     */
    private Point viewBoundsNorthEast;
    private Point viewBoundsSouthWest;
    LatLng getScrollToMapPosition(GoogleMap map) {
      Point nearestPoint = getNearestMapPoint();
      if (nearestPoint != null) {
        // Converts the screen snap point back to geographic coordinates with the map's current
        // projection; null means no snapping is needed.
        return map.getProjection().fromScreenLocation(nearestPoint);
      }
      return null;
    }

    /**
     * Screen positions of the image corners, in pixels; screen y grows downward, so the top has
     * the smaller y.
     */
    private Point mapUpperLeft;
    private Point mapUpperRight;
    private Point mapLowerLeft;
    private Point mapLowerRight;
    private Rect visibleRect;

    protected Point getNearestMapPoint() {
      OutOfBounds direction = getOutOfBoundsMode();
      // The centre of the visible rectangle stands in for the camera position.
      Point cameraPosition = new Point(visibleRect.centerX(), visibleRect.centerY());
      Point nearestPoint = null;
      switch (direction) {
        case LATITUDE:
          nearestPoint = closestPointVertical(cameraPosition);
          break;
        case LONGITUDE:
          nearestPoint = closestPointHorizontal(cameraPosition);
          break;
        case BOTH:
          // In BOTH mode both axes are outside the map, so the result is a corner.
          nearestPoint = closestCornerToPoint(mapUpperLeft, mapUpperRight, mapLowerLeft, cameraPosition);
        // NONE leaves nearestPoint null.
        default:
          break;
      }
      if (nearestPoint != null) {
        CCLogger.verbose(TAG, "getNearestMapPoint: ",
          String.format("scroll to (%s,%s)", nearestPoint.x, nearestPoint.y));
      }
      return nearestPoint;
    }

    private Point closestPointVertical(Point cameraPosition) {
      CCLogger.verbose(TAG, "closestPointVertical: ",
        String.format("camera=%s map_top=%s map_bottom=%s", cameraPosition.y, mapUpperLeft.y, mapLowerRight.y));
      // Any camera not above the map top is sent to the bottom edge, since this runs only when a
      // vertical overflow was detected.
      boolean cameraAboveMapTop = (cameraPosition.y < mapUpperLeft.y);
      if (cameraAboveMapTop) {
        return new Point(cameraPosition.x, mapUpperLeft.y);
      } else {
        return new Point(cameraPosition.x, mapLowerRight.y);
      }
    }

    private Point closestPointHorizontal(Point cameraPosition) {
      CCLogger.verbose(TAG, "closestPointHorizontal: ",
        String.format("camera=%s map_left=%s map_right=%s", cameraPosition.x, mapUpperLeft.x, mapUpperRight.x));
      // Keeps the camera's y and moves only x to the nearer side edge.
      boolean cameraLeftOfMap = (cameraPosition.x < mapUpperLeft.x);
      if (cameraLeftOfMap) {
        return new Point(mapUpperLeft.x, cameraPosition.y);
      } else {
        return new Point(mapUpperRight.x, cameraPosition.y);
      }
    }

    private Point closestCornerToPoint(Point mapUpperLeft, Point mapUpperRight,
                                       Point mapLowerLeft, Point cameraPosition){
      CCLogger.verbose(TAG, "closestPointHorizontal: ",
      String.format("camera=%s map_left=%s map_right=%s", cameraPosition.x, this.mapUpperLeft.x, this.mapUpperRight.x));

      // Starts at (0, 0) and replaces only the coordinates that lie outside the map. In BOTH mode
      // both coordinates lie outside, so both are set.
      Point nearestCorner = new Point(0, 0);
      if(cameraPosition.x < mapUpperLeft.x){
        //off the left
        nearestCorner.x = mapUpperLeft.x;
      } else if(cameraPosition.x > mapUpperRight.x){
        //off the right
        nearestCorner.x = mapUpperRight.x;
      }
      if(cameraPosition.y < mapUpperLeft.y){
        //off the top
        nearestCorner.y = mapUpperLeft.y;
      } else if(cameraPosition.y > mapLowerLeft.y){
        //off the bottom
        nearestCorner.y = mapLowerLeft.y;
      }

      return nearestCorner;
    }

    /**
     * Save off the projection points for the corners of the map
     * determine outside bounds to determine whether or not to jump back
     **/
    public void initWithGoogleMap(VisibleRegion region, GoogleMap googleMap) {
      Projection projection = googleMap.getProjection();
      // Corners run from map point (0, 0) to (widthSetting, heightSetting) and are projected to
      // screen pixels with the current camera.
      mapUpperLeft = projection.toScreenLocation(latLngFromPoint(0, 0));
      mapUpperRight = projection.toScreenLocation(latLngFromPoint(map.widthSetting(), 0));
      mapLowerLeft = projection.toScreenLocation(latLngFromPoint(0, map.heightSetting()));
      mapLowerRight = projection.toScreenLocation(latLngFromPoint(map.widthSetting(), map.heightSetting()));
      visibleRect = getVisibleRect(region, projection);
    }

    /**
     * Determine whether the map is contained within the visible layout
     *
     * @return {@code true} if we are contained within the bounds; {@code false} if edges overlap
     */
    protected boolean locationInsideMapBounds() {
      if (mapUpperLeft == null || mapUpperRight == null ||
                mapLowerRight == null || mapLowerLeft == null) {
        // Before initWithGoogleMap has run, the camera counts as inside, so no snap happens.
        return true;
      }
      // Rect.unflattenFromString parses "left top right bottom", so this is the map's screen
      // rectangle.
      Rect mapOverlay = Rect.unflattenFromString(String.format("%s %s %s %s",
                                  mapUpperLeft.x, mapUpperLeft.y, mapLowerRight.x, mapLowerRight.y));
      // A view that fully contains the map is accepted even if the centre would otherwise count as
      // out of bounds.
      if (visibleRect != null && visibleRect.contains(mapOverlay)) {
        return true;
      } else {
        OutOfBounds outOfBounds = getOutOfBoundsMode();
        CCLogger.verbose(TAG, "locationInsideMapBounds: ", "mode=" + outOfBounds.name());
        return (outOfBounds == OutOfBounds.NONE);
      }
    }

    private Rect getVisibleRect(VisibleRegion region, Projection projection) {
      viewBoundsNorthEast = projection.toScreenLocation(region.latLngBounds.northeast);
      viewBoundsSouthWest = projection.toScreenLocation(region.latLngBounds.southwest);
      // North-east gives the top and right edges, and south-west gives the left and bottom edges,
      // in screen coordinates.
      return Rect.unflattenFromString(String.format("%s %s %s %s",
                                                    viewBoundsSouthWest.x, viewBoundsNorthEast.y,
                                                    viewBoundsNorthEast.x, viewBoundsSouthWest.y));
    }

    protected OutOfBounds getOutOfBoundsMode() {
      Point center = new Point(visibleRect.centerX(), visibleRect.centerY());
      boolean verticalMapOverlay = true;
      boolean mapHiddenAboveView = visibleRect.top < mapUpperLeft.y;
      boolean mapHiddenBelowView = visibleRect.bottom > mapLowerLeft.y;
      // If the view reaches past both the map top and bottom, the map is shorter than the view,
      // and no vertical overflow is reported.
      if(mapHiddenAboveView && mapHiddenBelowView){
        verticalMapOverlay = false;
      }
      boolean mapHiddenLeftOfView = false;
      boolean mapHiddenRightOfView = false;
      // Horizontal overflow is judged by the view centre only, for example a centre x of 50 with
      // the map's left edge at 120 counts as left.
      if ((center.x < mapUpperLeft.x)) {
        mapHiddenLeftOfView = true;
      } else if ((center.x > mapUpperRight.x)) {
        mapHiddenRightOfView = true;
      }

      if(verticalMapOverlay){
        // For example, a centre y of 100 with the map top at 200 marks the map as above the view,
        // which gives LATITUDE when x is within range.
        if ((center.y < mapUpperLeft.y)) {
          mapHiddenAboveView = true;
          mapHiddenBelowView = false;
        } else if ((center.y > mapLowerLeft.y)) {
          mapHiddenBelowView = true;
          mapHiddenAboveView = false;
        } else {
          mapHiddenAboveView = false;
          mapHiddenBelowView = false;
        }
      } else {
        mapHiddenAboveView = false;
        mapHiddenBelowView = false;
      }

      // fromValues treats the last two flags the same way, so their order does not change the
      // result.
      return OutOfBounds.fromValues(mapHiddenLeftOfView, mapHiddenRightOfView,
                                    mapHiddenBelowView, mapHiddenAboveView);
    }

    private LatLng latLngFromPoint(int x, int y) {
      return LocationWrapperFactory.mapPointToLatLng(new MapPoint(x, y));
    }

    /**
     * Builds the geographic bounds of the map as a LatLngBounds object
     * @return LatLngBounds packaged bounds of the map
     */
    protected LatLngBounds getBounds(){
      // Including all four projected corners makes the builder cover the whole image whatever
      // their orientation.
      LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
      LatLng topLeft = latLngFromPoint(0, 0);
      LatLng topRight = latLngFromPoint(map.widthSetting(), 0);
      LatLng bottomLeft = latLngFromPoint(0, map.heightSetting());
      LatLng bottomRight = latLngFromPoint(map.widthSetting(), map.heightSetting());
      boundsBuilder.include(topLeft).include(topRight).include(bottomLeft).include(bottomRight);
      return boundsBuilder.build();
    }

  }

  enum OutOfBounds {
    NONE, LATITUDE, LONGITUDE, BOTH;

    /**
     * Vertical flags decide LATITUDE and horizontal flags decide LONGITUDE. For example, left =
     * true with no vertical flag gives LONGITUDE, and adding either vertical flag gives BOTH.
     */
    public static OutOfBounds fromValues(boolean leftOutOfBound, boolean rightOutOfBounds,
                                         boolean upperOutOfBounds, boolean lowerOutOfBounds) {

      //no top or bottom oob, check right/ left
      if (!upperOutOfBounds && !lowerOutOfBounds) {
        if (!leftOutOfBound && !rightOutOfBounds) {
          return NONE;
        } else {
          return LONGITUDE;
        }
      } else {
        if (!leftOutOfBound && !rightOutOfBounds) {
          return LATITUDE;
        } else {
          return BOTH;
        }
      }
    }
  }



}
