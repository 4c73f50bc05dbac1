/*
 * Hosts a Google MapView inside an abstract map fragment, forwards the fragment's lifecycle calls
 * to it, and turns location results from the marker manager into Google Maps markers. After the
 * play services check passes in onViewCreated, getMapAsync hands the map to onMapReady, where
 * setupGoogleMap sets the camera, creates the marker overlay and installs the listeners.
 * reloadMarkers either runs a search or reloads the manager, and results come back through
 * showMarkersAtLocations, removeAllMarkers and onNoMoreResults. The camera position and the open
 * popup's location oid are kept across pauses and saved state, and showing a callout waits until
 * onMapLoaded has fired.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.view.popup.PopupHelper;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public abstract class BaseExtendedMapFragment extends BaseMapFragment
        implements CCMapConstants, ManagedPermissionActivity, GoogleMap.OnMapLoadedCallback, OnMapReadyCallback {

    /**
     * Set true only by onMapLoaded and reset to false in setupGoogleMap;
     * showCurrentCalloutInfoWindow polls it before opening a callout.
     */
    private boolean isMapLoaded = false;
    private MapView mapView;
    /**
     * Created lazily by getInitializer, so always read it through that getter.
     */
    private GoogleMapInitializer initializer;
    /**
     * Stays null until onMapReady, so each method that touches the map returns early while it is
     * null.
     */
    private GoogleMap extendedMap;
    /**
     * Links each Google marker to its location; a new one is made on every setupGoogleMap, so
     * markers added earlier are skipped by addMarker's null check.
     */
    protected MapOverlay itemizedOverlay;
    /**
     * Restored in onCreate, kept current by the camera change listener and saved in
     * onSaveInstanceState; when still null at setup, it is built from the coverage settings.
     */
    protected CameraPosition cameraPosition;
    /**
     * Created without a Looper argument, so it posts the map-loaded poll to the looper of the
     * thread that built the fragment.
     */
    Handler handler = new Handler();
    private boolean playServicesAvailable;
    /**
     * The pending poll for onMapLoaded; once it is non-null, showCurrentCalloutInfoWindow does not
     * schedule a second one.
     */
    private Runnable mapLoadedCheck;

    public GoogleMapInitializer getInitializer() {
        if (initializer == null) {
            initializer = new GoogleMapInitializer(true);
        }
        return initializer;
    }


    public GoogleMap getExtendedMap() {
        return extendedMap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same key that onSaveInstanceState writes, so a rotated fragment keeps its camera.
        if((savedInstanceState != null) && savedInstanceState.containsKey("CameraPosition")) {
            cameraPosition = savedInstanceState.getParcelable("CameraPosition");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView = (MapView) view.findViewById(R.id.map);
        // The result decides whether the MapView is started at all; cancelling the play services
        // dialog leaves the map screen.
        playServicesAvailable = getInitializer().checkAndShowPlayServicesDialog(getActivity(), new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    //leave the map if the play services fail
                    onBackPressed();
                }
            });

        if (playServicesAvailable) {
            if (mapView != null) {
                mapView.onCreate(null);
                mapView.onResume();
                // Delivers the GoogleMap to onMapReady, which sets extendedMap and runs
                // setupGoogleMap.
                mapView.getMapAsync(this);
            }
            if (getTheMap() != null) {
                // On a first, unrotated display with no search, no popup to reopen and an overlap
                // ratio above 0.5, the footer location control is clicked and the marker reload
                // below is skipped.
                if(rotationState != null && !(rotationState.hasRotated()) && !isSearchingOrHasSpecifiedLocation() && TextUtils.isEmpty(popupLocationOid) && isOverlapRatioLargerThenThreshold()){
                    view.findViewById(R.id.cc_event_map_footer_location).performClick();
                    return;
                }

                Bundle args = new Bundle();
                // did the initiating activity create this fragment passing a location filter?
                if (!TextUtils.isEmpty(submittedSearchString)) {
                    args.putString("search", submittedSearchString);
                } else {
                    // A search string wins; only without one are the primary location oids used,
                    // and the cast requires that list to be an ArrayList.
                    args.putStringArrayList("locationOids", (ArrayList<String>) getPrimaryLocationOids());
                }

                reloadMarkers(args);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        logMetricPageViewed();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }

        // Handles play services that were missing when the view was created but are available now;
        // unlike onViewCreated, both the search string and the location oids go into the bundle.
        if (!playServicesAvailable && getInitializer().playServicesAvailable(getActivity())) {
            super.onResume();
            playServicesAvailable = true;
            if (getTheMap() != null) {
                Bundle args = new Bundle();
                // did the initiating activity create this fragment passing a location filter?
                if (!TextUtils.isEmpty(submittedSearchString)) {
                    args.putString("search", submittedSearchString);
                }
                args.putStringArrayList("locationOids", (ArrayList<String>) getPrimaryLocationOids());
                reloadMarkers(args);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        // preserve the current open balloon for orientation changes
        if ((getExtendedMap() != null) && (itemizedOverlay != null)) {
            // Records the oid of the marker whose info window is shown; if several report shown,
            // the last in iteration order wins. addMarker uses it to reopen that popup.
            for (Marker marker : itemizedOverlay.getMarkers()) {
                if (marker.isInfoWindowShown()) {
                    popupLocationOid = itemizedOverlay.getLocationForMarker(marker).getLocationOid();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
        // The camera and popup are saved only when both the map and the overlay exist.
        if ((getExtendedMap() != null) && (itemizedOverlay != null)) {
            outState.putParcelable("CameraPosition", cameraPosition);

            if (!TextUtils.isEmpty(popupLocationOid)) {
                outState.putString("popup_location", popupLocationOid);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getExtendedMap() != null) {
            // Removes markers and other map content before the MapView itself is destroyed.
            getExtendedMap().clear();
        }

        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    private boolean isOverlapRatioLargerThenThreshold() {
        // A missing or empty setting counts as "0", so the check is false; "0.6" gives true and
        // "0.5" gives false because the comparison is strict. Text that is not a number makes
        // parseFloat throw.
        String areaMarkerOverlapRatioString = getMapSettings().get("map.areaMarkerOverlapRatio");
        if(TextUtils.isEmpty(areaMarkerOverlapRatioString)){
            areaMarkerOverlapRatioString = "0";
        }
        float areaMarkerOverlapRatio = Float.parseFloat(areaMarkerOverlapRatioString);
        return areaMarkerOverlapRatio > 0.5f;
    }

    @Override
    public void onMapLoaded() {
        isMapLoaded = true;
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        extendedMap = googleMap;
        setupGoogleMap();
    }

    @Override
    public void onNoMoreResults(boolean needLoading) {
        showCurrentCalloutInfoWindow();
    }

    @Override
    public void onNoResultsForSearch() {
        // The Toast is posted to the UI thread, so this callback also works when it is invoked
        // from another thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.search_returned_no_results, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void removeAllMarkers() {
        // and remove our markers from the map
        clearGoogleMapMarkers();
    }

    @Override
    public void showMarkersAtLocations(LocationWrapperFactory.BaseLocation... locations) {
        addMarkers(locations);
    }

    @Override
    public int getLayoutId() {
        // With no map model the not-found layout is used instead of the geo map layout.
        if (getTheMap() == null) {
            return R.layout.view_map_notfound;
        } else {
            return R.layout.view_map_geo;
        }
    }

    protected synchronized void clearGoogleMapMarkers() {
        if (getExtendedMap() == null) return;

        if (itemizedOverlay != null) {
            // Each marker is removed from the Google map before the overlay drops its bookkeeping,
            // since clearAllMarkers would otherwise leave nothing to iterate.
            for (Marker marker : itemizedOverlay.getMarkers()) {
                marker.remove();
            }
            itemizedOverlay.clearAllMarkers();
        }
    }

    @Override
    public PermissionManager getPermissionManager() {
        return null;
    }

    protected void setupGoogleMap() {
        GoogleMap map = getExtendedMap();
        if (map == null) return;

        // Reset so a callout request waits for this map's onMapLoaded rather than an earlier one.
        isMapLoaded = false;
        map.setOnMapLoadedCallback(this);
        getInitializer().init(map);

        // Without a saved camera position, start at the coverage center and minimum zoom.
        if ((cameraPosition == null) && (getMapSettings().get("map.coverage.center.latitude") != null) && (getMapSettings().get("map.coverage.center.longitude") != null) &&
                (getMapSettings().get("map.minZoom") != null)) {
            // Double.valueOf and parseFloat throw on non-numeric settings; with center 10 and 20
            // and minZoom "12", the camera starts at (10, 20) at zoom 12.
            Double latitude = Double.valueOf(getMapSettings().get("map.coverage.center.latitude"));
            Double longitude = Double.valueOf(getMapSettings().get("map.coverage.center.longitude"));
            float minZoom = Float.parseFloat(getMapSettings().get("map.minZoom"));

            cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude),
                    minZoom);
        }

        if (cameraPosition != null) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // Created after the camera move and before the listeners below, which all read it.
        itemizedOverlay = new MapOverlay(getMapOid());


        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                if (itemizedOverlay == null) {
                    return;
                }
                PopupHelper helper = itemizedOverlay.getPopupHelper();
                if (helper == null) {
                    return;
                }
                // Tapping an open info window opens the detail view through the overlay's popup
                // helper, if one exists.
                helper.navigateToDetail();
            }
        });

        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                if (itemizedOverlay == null) {
                    return null;
                }
                View rootView = getView();
                if (rootView == null) {
                    return null;
                }

                LocationWrapperFactory.BaseLocation location = itemizedOverlay.getLocationForMarker(marker);
                if (location != null) {
                    AnalyticsEngine.logEventLocationNavigated(Map.getMapTypeStringForMetrics(getTheMap()),
                            location.getLocationOid(),
                            location.getTitle());
                }
                return itemizedOverlay.showMarker(marker, getActivity(), rootView.findViewById(R.id.map));
            }

            @Override
            public View getInfoContents(Marker marker) {
                return null;
            }
        });

        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Keeps the field current so onSaveInstanceState saves the latest camera.
                BaseExtendedMapFragment.this.cameraPosition = cameraPosition;
            }
        });

        // Use the map's name as the activity title.
        Map theMap = getTheMap();
        if (theMap != null) {
            getActivity().setTitle(theMap.getName());
        }
    }
    protected void reloadMarkers(Bundle args) {
        // When doSearch reports that no search ran, the marker manager reloads its full set
        // instead.
        if(!doSearch(args)) {
            getMapMarkerManager().reload();
        }
    }
    private void showCurrentCalloutInfoWindow() {
        // While the map is not loaded, a runnable re-checks every 100 ms and, once loaded,
        // re-enters this method; it stops if the fragment is no longer added.
        if (!isMapLoaded && mapLoadedCheck == null) { // We are waiting for onMapLoaded to be called before showing the current weighted location's popup
            mapLoadedCheck = new Runnable() {
                @Override
                public void run() {
                    if (!isAdded()) return;
                    if (!isMapLoaded) { // map not loaded yet - reschedule this run so it checks again in 100 ms
                        handler.postDelayed(mapLoadedCheck, 100);
                    } else {
                        showCurrentCalloutInfoWindow();
                    }
                }
            };
            handler.postDelayed(mapLoadedCheck, 100);
            return;
        }

        GoogleMap map = getExtendedMap();
        if (map == null) return;

        if (itemizedOverlay == null) return;

        // nothing to show without a selected location
        if (getMapMarkerManager().getCurrentCalloutLocation() == null) return;

        // move the camera to the selected location's marker and show its callout
        for (Marker marker : itemizedOverlay.getMarkers()) {
            // Only visible markers whose location equals the current callout location are used; if
            // several match, the camera animates to each and the last one's callout remains.
            if (getMapMarkerManager().getCurrentCalloutLocation().equals(itemizedOverlay.getLocationForMarker(marker)) && marker.isVisible()) {
                map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                marker.showInfoWindow();
            }
        }
    }

    private void addMarkers(LocationWrapperFactory.BaseLocation... locations) {
        // A null or empty array adds nothing.
        if (locations == null || locations.length == 0) return;

        for (LocationWrapperFactory.BaseLocation location: locations) {
            addMarker(location);
        }
    }

    /**
     * Subclasses override this to style markers; the base version sets only the position.
     */
    protected MarkerOptions markerOptions(LocationWrapperFactory.BaseLocation location) {
        MarkerOptions options = new MarkerOptions();
        options.position(location.getPoint());
        return options;
    }
    private void addMarker(LocationWrapperFactory.BaseLocation location) {
        if (location == null || itemizedOverlay == null) return;
        GoogleMap map = getExtendedMap();
        if (map == null) return;

        Marker marker = map.addMarker(markerOptions(location));
        if (marker != null) {
            itemizedOverlay.setLocationForMarker(marker, location);

            // re-open popup if location matches extra for popup
            if (!TextUtils.isEmpty(popupLocationOid)) {
                // The saved popup is reopened once for the first matching location, then cleared
                // so later markers do not reopen it.
                if (location.getLocationOid().equals(popupLocationOid)) {
                    getMapMarkerManager().setCurrentCalloutLocation(location);
                    showCurrentCalloutInfoWindow();
                    popupLocationOid = null;
                }
            }
        }
    }

    public void logMetricPageViewed() {
        TrackedParameterMap map = new TrackedParameterMap();
        if (getTheMap() != null) {
            map.put(TrackedParameterType.VIEW_TITLE,
                    String.format("%s: %s", Map.getMapTypeStringForMetrics(getTheMap()), getTheMap().getName()));
        }
        // Logs the page view with the fragment arguments and, when a map model exists, a title of
        // the form "type: name".
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL, null, getArguments(), map);
    }
}
