package com.pelnenix.bearing.client.eventguide.me;

import static com.pelnenix.bearing.client.eventguide.me.MeApp.click;
import static com.pelnenix.bearing.StartApp.screen;
import static com.pelnenix.bearing.client.eventguide.me.MeApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.StartApp;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.detail.DetailActivity;
import com.pelnenix.bearing.client.eventguide.map.CustomMapFragment;
import com.pelnenix.bearing.client.eventguide.map.CustomTileProvider;
import com.pelnenix.bearing.client.eventguide.map.GeoMapFragment;
import com.pelnenix.bearing.client.eventguide.map.MapDispatchActivity;
import com.pelnenix.bearing.client.eventguide.map.MapInflateManager;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.model.tileprovider.FilesystemTileSource;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The maps of the Attendee Week: the hall plan (an image map whose tile package the server cuts from its image) and
 * the city map (a geo map). The host has no Google Play services, so the map views stop at their check; what the
 * maps do once ready is followed through their own code: the tile package downloaded, unzipped and served by the
 * tile provider, the markers loaded by the marker manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class MapsTest {

    @Before
    public void startServer() throws Exception {
        // Every test needs the event's server.
        MeApp.startServer();
    }

    @Test
    public void customMapShowsTheTilesOfItsPackage() throws Exception {
        Activity screen = MeApp.open(MeApp.openEvent(), "nx://map?oid=EVTme33-map-hall");
        // The map screen holds its map in the fragment tagged "centerFragment".
        CustomMapFragment fragment = (CustomMapFragment) mapFragment(screen);
        Map map = fragment.getTheMap();
        assertEquals("Hall Plan", map.getName());

        // what CustomMapFragment.setupGoogleMap does once the map is ready: the package, then the tile provider
        AtomicReference<String> result = new AtomicReference<>();
        // Registered before the load starts, so the MAP_READY broadcast cannot be missed.
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result.set(intent.getAction());
            }
        }, new IntentFilter("com.pelnenix.MAP_READY"));
        MapInflateManager manager = MapInflateManager.getInstance();
        // The manager is a singleton: it gets this screen as its context before it loads.
        manager.setContext(screen);
        manager.loadSingleMap(map, null);
        // Waits, for at most 30 s, until the package is downloaded and unzipped and MAP_READY is
        // sent.
        until(screen, () -> result.get() != null);

        // 256-pixel PNG tiles; the width assert below checks that size.
        FilesystemTileSource source = new FilesystemTileSource(256, ".png");
        // Points the source at the directory the package was unzipped into for this event.
        source.setBasePath(FilesystemUtil.getFullLocalPathFor(map.getFullTileBaseDir(MeApp.EVENT_OID)));
        CustomTileProvider tiles = new CustomTileProvider(source);
        // at 100% (zoom 21) the image's top-left tile: Hall A's box (40..216, 40..152 of the image, its label at 88..100)
        Bitmap full = bitmap(tiles.getTile(0, 120, 21));
        assertEquals(256, full.getWidth());
        assertEquals(0xFFB39DDB, full.getPixel(60, 60));
        assertEquals(0xFFF5F1E8, full.getPixel(250, 20));                       // the floor
        // at 25% (zoom 19) the whole image is in one tile; beyond the image the tiles are transparent
        assertEquals(0xFFB39DDB, bitmap(tiles.getTile(0, 30, 19)).getPixel(15, 15));
        // Tile x 9 starts 9 × 256 = 2304 px right, beyond the image: transparent, pixel value 0.
        assertEquals(0, bitmap(tiles.getTile(9, 120, 21)).getPixel(10, 10));
        // One more step down (y 30 becomes 15, zoom 18) is below the package's levels, so the
        // provider has no tile.
        assertEquals(TileProvider.NO_TILE, tiles.getTile(0, 15, 18));            // below the map's zoom levels
    }

    @Test
    public void geoMapLoadsTheMarkersOfItsLocations() throws Exception {
        Activity screen = MeApp.open(MeApp.openEvent(), "nx://geoMap");
        GeoMapFragment fragment = (GeoMapFragment) mapFragment(screen);
        assertEquals("City Map", fragment.getTheMap().getName());                // the event's geo map
        // Map settings are kept as strings.
        assertEquals("53.5413", fragment.getMapSettings().get("map.coverage.center.latitude"));

        // the footer's "All" asks the marker manager for all locations; they reach the map as its markers
        List<LocationWrapperFactory.BaseLocation> shown = new ArrayList<>();
        // The recorder forwards every call to the fragment, so the map still gets its markers.
        fragment.getMapMarkerManager().setDelegate(new Recorder(fragment, shown));
        click(screen, screen.getString(R.string.map_footer_all_locations));
        // The markers arrive asynchronously after the tap.
        until(screen, () -> !shown.isEmpty());
        assertEquals("Harbor Terrace", shown.get(0).getName());
        assertEquals(53.5436, shown.get(0).getPoint().latitude, 1e-9);
    }

    @Test
    public void itemsAtALocationOpenTheirDetail() throws Exception {
        // the popup of a marker with several things links to them (SummaryPopup)
        Activity list = MeApp.open(MeApp.openEvent(), "nx://itemsAtLocation?location_oid=EVTme33-loc-hall-b&map_oid=EVTme33-map-hall");
        until(list, () -> screen(list).contains("Lightning talks"));
        assertTrue(screen(list).contains("Workshop: notes that last"));
        click(list, "Lightning talks");
        // click does not follow the start, so the detail's intent is still queued here.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), MeApp.activityOf(detail));
        assertEquals("EVTme33-ses3", detail.getData().getQueryParameter("oid"));
    }

    // ---- rules

    @Test
    public void unknownMapIsReported() throws Exception {
        Activity guide = MeApp.openEvent();
        Activity map = MeApp.open(guide, "nx://map?oid=EVTme33-map-none");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.map_not_found), ShadowToast.getTextOfLatestToast());
        // With no map to show, the dispatch activity finishes itself. follow returns it, as it
        // started nothing else.
        assertTrue(map + " is dismissed", map instanceof MapDispatchActivity && map.isFinishing());

        // Without an oid or a location, a different message is shown.
        Activity noMap = MeApp.open(guide, "nx://map");                        // a link naming neither map nor location
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_locations_no_map), ShadowToast.getTextOfLatestToast());
        assertTrue(noMap + " is dismissed", noMap instanceof MapDispatchActivity && noMap.isFinishing());
    }

    private static Fragment mapFragment(Activity screen) {
        Fragment fragment = ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("centerFragment");
        assertNotNull("no map on " + screen, fragment);
        return fragment;
    }

    private static Bitmap bitmap(Tile tile) {
        // The tile's bytes are the encoded PNG.
        return BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
    }

    /** Keeps the markers the manager hands to the map, and hands them on. */
    private static final class Recorder implements com.pelnenix.bearing.client.maps.model.MapMarkerManager.MapMarkerManagerDelegate {
        private final GeoMapFragment map;
        private final List<LocationWrapperFactory.BaseLocation> shown;

        Recorder(GeoMapFragment map, List<LocationWrapperFactory.BaseLocation> shown) {
            this.map = map;
            this.shown = shown;
        }

        @Override
        public void clearSearch(android.view.View view) {
            map.clearSearch(view);
        }

        @Override
        public void showMarkersAtLocations(LocationWrapperFactory.BaseLocation... locations) {
            // Recorded before forwarding, so a failure in the map still leaves the record.
            java.util.Collections.addAll(shown, locations);
            map.showMarkersAtLocations(locations);
        }

        @Override
        public void removeAllMarkers() {
            map.removeAllMarkers();
        }

        @Override
        public void onNoMoreResults(boolean hasMoreLocations) {
            map.onNoMoreResults(hasMoreLocations);
        }

        @Override
        public void onNoResultsForSearch() {
            map.onNoResultsForSearch();
        }
    }
}
