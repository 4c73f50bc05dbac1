/*
 * Shows an event's map as locally stored image tiles drawn over a blank Google map, with custom
 * markers. setupGoogleMap checks whether tiles for the active event exist on the device. If they
 * don't, it shows a no-connection alert when offline; when online, it registers a local broadcast
 * receiver and starts or joins a download through MapInflateManager behind a progress dialog.
 * Broadcasts carrying this map's oid update that dialog, show a failure alert, or, once the map is
 * ready, rebuild the map and reload its markers. Every dialog uses the tag "map_dialog", so one
 * lookup finds whichever dialog is showing.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.client.eventguide.dialog.ThemedProgressDialogFragment;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.model.tileprovider.FilesystemTileSource;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ISuccessFailure;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.CCLogger;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

public class CustomMapFragment extends BaseExtendedMapFragment implements CCMapConstants, ISuccessFailure, ManagedPermissionActivity  {

    private static final String TAG = CustomMapFragment.class.getSimpleName();

    /**
     * Created lazily in setupGoogleMap and shut down and nulled in onDestroyView, so the next
     * setup after a view rebuild gets a fresh provider with an empty cache.
     */
    private CustomTileProvider tileProvider;

    /**
     * Built once per fragment instance with 256-pixel ".png" tiles; its base path is only set if
     * an active event existed when it was built.
     */
    private FilesystemTileSource tileSource;

    /**
     * Built from the map model on the first setup and kept; it supplies the map's center, its
     * bounds and the overscroll listener used by the camera logic.
     */
    private ImageMapHelper mapHelper;

    /**
     * Non-null only while registered; unregisterReceiver nulls it, so repeated unregister calls do
     * nothing.
     */
    private BroadcastReceiver mapReadyReceiver;

    @Override
    protected void setupGoogleMap() {
        super.setupGoogleMap();

        // Either a missing GoogleMap or a missing map model ends setup before anything is drawn or
        // registered.
        final GoogleMap gMap = getExtendedMap();

        if (gMap == null) {
            return;
        }

        final com.pelnenix.bearing.client.model.Map theMap = getTheMap();

        if (theMap == null) {
            return;
        }

        if (mapHelper == null) {
            // lazy load the mapHelper
            mapHelper = new ImageMapHelper(theMap);
        }
        final Event activeEvent = ActiveEventHelper.getActiveEvent(getActivity());

        if (activeEvent != null) {
            // When tiles are missing and the device is online, setup does not return after showing
            // the progress dialog: the overlay and listeners are still installed, and the ready
            // broadcast later runs this method again.
            if (!mapHelper.tilesExistLocally(activeEvent.getOid())) {
                /***
                 *  Download the tiles if they aren't locally available yet
                 ***/
                if (!NetworkAvailabilityCheck.isNetworkAvailable()) {
                    // alert the user and do nothing.
                    showDialog(2);
                    return;
                }
                else {
                    // The receiver is registered before the load is started, so results sent by
                    // that load reach this fragment.
                    registerMapInflaterReceiver();

                    // When the manager is already loading this map, only the dialog is shown;
                    // onCreateDialog(1) returns null if a progress dialog is already up, so no
                    // second one appears.
                    if (MapInflateManager.getInstance().isWorking() && MapInflateManager.getInstance().isUpdating(getTheMap())) {
                        // Already in progress so just show the dialog.
                        showDialog(1);
                    } else {
                        // kick off the map inflation and show the dialog.
                        MapInflateManager manager = MapInflateManager.getInstance();
                        manager.setContext(getActivity());
                        manager.loadSingleMap(getTheMap(), null);
                        // if there is currently a dialog, this one will replace it
                        DialogFragment dialogFragment = getDialogFragment();

                        // Any existing dialog is dismissed so the new progress dialog replaces it
                        // instead of stacking.
                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        }
                        showDialog(1);
                    }
                }
            }
        }
        /***
         * End of map downloading code and hooks for it.
         ***/

        if (tileSource == null) {
            tileSource = new FilesystemTileSource(256, ".png");

            if (activeEvent != null) {
                // Tiles are read from the map's tile directory for this event, resolved to a full
                // local path.
                tileSource.setBasePath(FilesystemUtil.getFullLocalPathFor(theMap.getFullTileBaseDir(activeEvent.getOid())));
            }
        }
        if (tileProvider == null) {
            tileProvider = new CustomTileProvider(tileSource);
        }

        // The camera is applied after 100 ms on the main thread. A stored position, for example
        // one saved by the change listener before the ready broadcast reran setup, is restored;
        // otherwise the map is fitted to its bounds.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CustomMapFragment.this.cameraPosition == null) {
                    resetToCenter(gMap);
                } else {
                    gMap.moveCamera(CameraUpdateFactory.newCameraPosition(CustomMapFragment.this.cameraPosition));
                }
            }
        }, 100); // apply the initial camera position after a short delay.
        // MAP_TYPE_NONE hides the base map, so only the custom tile overlay is visible.
        gMap.setMapType(GoogleMap.MAP_TYPE_NONE);
        gMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
        // Rotate and tilt are disabled, so the tile image always stays upright and flat.
        gMap.getUiSettings().setRotateGesturesEnabled(false);
        gMap.getUiSettings().setTiltGesturesEnabled(false);
        gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Zooming out past the provider's minimum snaps back: with a minimum of 19, a zoom
                // of 18.5 animates the camera to the map center at zoom 19 and stores that
                // position.
                if (cameraPosition.zoom < tileProvider.getMinZoom()) {
                    // If they have zoomed too far out, snap back to our min zoom level.
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mapHelper.getCenter(), tileProvider.getMinZoom());

                    CustomMapFragment.this.cameraPosition = CameraPosition.fromLatLngZoom(mapHelper.getCenter(), tileProvider.getMinZoom());
                    gMap.animateCamera(cameraUpdate);
                    return;
                } else {
                    VisibleRegion visibleRegion = gMap.getProjection().getVisibleRegion();
                    ImageMapHelper.MapOverScrollListener overscrollListener = mapHelper.getOverscrollListener();

                    // The listener is loaded with the current visible region before its bounds
                    // check. If the view has left the map, the camera animates to the bounded
                    // position, which is stored with the provider's minimum zoom.
                    overscrollListener.initWithGoogleMap(visibleRegion, gMap);
                    if (!overscrollListener.locationInsideMapBounds()) {
                        LatLng boundedPosition = overscrollListener.getScrollToMapPosition(gMap);

                        if (boundedPosition != null) {
                            CustomMapFragment.this.cameraPosition = CameraPosition.fromLatLngZoom(boundedPosition, tileProvider.getMinZoom());
                            gMap.animateCamera(CameraUpdateFactory.newLatLng(boundedPosition));
                            return;
                        }
                    }
                }
                // In-bounds positions at or above the minimum zoom are stored unchanged so a later
                // setup can restore them.
                CustomMapFragment.this.cameraPosition = cameraPosition;
            }
        });
        // Primary location oids are handed to the data source before markers are built, because
        // markerOptions asks it which icon to use.
        getMapMarkerManager().getDataSource().setPrimaryLocations(getPrimaryLocationOids());
        com.pelnenix.bearing.client.model.Map titleMap = getTheMap();
        getActivity().setTitle(titleMap.getName());
    }

    /***
     * Centers the map on it's center point with an appropriate zoom level.
     *
     * @param gMap - GoogleMap
     */
    private void resetToCenter(GoogleMap gMap) {
        // Fits the overscroll bounds into a box the size of the map's width and height, with 10
        // pixels of padding.
        gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(mapHelper.getOverscrollListener().getBounds(),
                getTheMap().getWidth(), getTheMap().getHeight(), 10));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Evicts the cached tile bitmaps; nulling the field makes the next setup build a new
        // provider.
        if (tileProvider != null) {
            tileProvider.shutdown();
            tileProvider = null;
        }
    }

    @Override
    protected MarkerOptions markerOptions(LocationWrapperFactory.BaseLocation baseLocation) {
        MarkerOptions options = super.markerOptions(baseLocation);

        // Primary locations get the marker_b icon and all others get marker. The 0.5 anchor
        // centers the icon on its point.
        if (getMapMarkerManager().getDataSource().isPrimaryLocation(baseLocation)) {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_b));
        } else {
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker));
        }
        options.anchor(0.5f, 0.5f);

        return options;
    }

    /**
     * Registers a receiver for Map download results and progress.
     */
    private void registerMapInflaterReceiver() {
        mapReadyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DialogFragment dialogFragment = getDialogFragment();
                // Only broadcasts whose oid matches this map drive the dialog; a broadcast for any
                // other map just retitles a visible progress dialog with the waiting text.
                if (mapMatchesIntent(intent)) {
                    // On failure, the visible dialog is dismissed, the download-failed alert is
                    // shown, and the receiver is removed.
                    if ("com.pelnenix.MAP_FAILED".equals(intent.getAction())) {
                        if (getDialogFragment() != null) {
                            getDialogFragment().dismiss();
                        }
                        showDialog(3);
                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        }
                        unregisterReceiver();
                    } else if ("com.pelnenix.MAP_PROGRESS".equals(intent.getAction())) {
                        // Progress is applied only while the progress dialog is showing; a missing
                        // "progress" extra counts as 0.
                        if (dialogFragment instanceof ThemedProgressDialogFragment) {
                            int progress = intent.getIntExtra("progress", 0);
                            String title = intent.getStringExtra("title");
                            ThemedProgressDialogFragment dialog = (ThemedProgressDialogFragment) dialogFragment;

                            dialog.setProgress(progress);
                            dialog.setTitle(title);
                        }
                    } else if ("com.pelnenix.MAP_READY".equals(intent.getAction())) {
                        // Dismiss the dialog fragment
                        if (dialogFragment != null) {
                            dialogFragment.dismiss();
                        }
                        unregisterReceiver();
                        clearGoogleMapMarkers();
                        setupGoogleMap();
                        reloadMarkers(null);
                    }
                } else {
                    if (dialogFragment instanceof ThemedProgressDialogFragment) {
                        ((ThemedProgressDialogFragment) dialogFragment).setTitle(getString(R.string.waiting_for_download_to_start));
                    }
                }
              }

              private boolean mapMatchesIntent(Intent intent) {
                  // A broadcast without an "oid" extra never matches.
                  return intent.hasExtra("oid") && getMapOid().equals(intent.getStringExtra("oid"));
              }
        };

        // One filter covers all three download actions handled by the receiver.
        IntentFilter filterMapReady = new IntentFilter("com.pelnenix.MAP_READY");
        filterMapReady.addAction("com.pelnenix.MAP_PROGRESS");
        filterMapReady.addAction("com.pelnenix.MAP_FAILED");
        // The receiver is registered with the application context's LocalBroadcastManager, so it
        // only gets broadcasts sent within the app.
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(mapReadyReceiver, filterMapReady);
    }

    private void unregisterReceiver() {
        if (mapReadyReceiver != null) {
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(mapReadyReceiver);
            mapReadyReceiver = null;
        }
    }

    /**
     * @return the reference to the DialogFragment if it is visible, null otherwise.
     */
    protected DialogFragment getDialogFragment() {
        // Returns whatever fragment holds the "map_dialog" tag, or null when the fragment has no
        // manager or no such fragment exists.
        Fragment fragment = null;
        FragmentManager fragmentManager = getFragmentManager();

        if (fragmentManager != null) {
            fragment = fragmentManager.findFragmentByTag("map_dialog");
        }
        return (fragment != null) ? (DialogFragment) fragment : null;
    }

    private void showDialog(int id) {
        Fragment dialogFragment;

        // An existing dialog only triggers a warning; showing continues, and for id 1
        // onCreateDialog declines when a progress dialog is already visible.
        dialogFragment = getFragmentManager().findFragmentByTag("map_dialog");

        if (dialogFragment != null) {
            CCLogger.warn(TAG, "showDialog dialog already visible");
        }

        DialogFragment fragment = onCreateDialog(id);

        // onCreateDialog returns null for unknown ids or a duplicate progress dialog, and then
        // nothing is shown.
        if (fragment != null) {
            fragment.show(getFragmentManager(), "map_dialog");
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering on stop ends dialog updates while the fragment is not visible.
        unregisterReceiver();
    }

    protected DialogFragment onCreateDialog(int id) {
        DialogFragment dialog = null;

        // Both alert buttons leave the screen, because the map cannot be shown without its tiles.
        AlertDialogFragment.DialogOnClickListener buttonListener = new AlertDialogFragment.DialogOnClickListener() {
            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                if (CustomMapFragment.this.getActivity() != null) {
                    /* return to the previous screen */
                    CustomMapFragment.this.getActivity().onBackPressed();
                }
            }

            @Override
            public void doNegativeClick(AlertDialogFragment dialog) {
                if (CustomMapFragment.this.getActivity() != null) {
                    /* return to the previous screen */
                    CustomMapFragment.this.getActivity().onBackPressed();
                }
            }
        };

        // Id 1 builds a determinate progress dialog starting at 0, id 2 the offline alert, and id
        // 3 the download-failure alert; any other id yields null.
        if (1 == id) {
            /**
             * If there is already a dialogFragment, then don't recreate.
             */
            if ((getDialogFragment() != null) && (getDialogFragment() instanceof ThemedProgressDialogFragment)) {
                return null;
            }

            ThemedProgressDialogFragment progressFragment = new ThemedProgressDialogFragment();

            progressFragment.setType(ThemedProgressDialogFragment.Type.DETERMINATE);
            progressFragment.setTitle(getString(R.string.map_downloading_to_device));
            progressFragment.setProgress(0);
            dialog = progressFragment;

        } else if (2 == id) {
            dialog = AlertDialogFragment.buildDialog(R.string.map_not_ready,
                    R.string.map_not_available_without_connection,
                    R.string.universal_ok, -1, buttonListener);

        } else if (3 == id) {
            dialog = AlertDialogFragment.buildDialog(R.string.map_not_ready,
                    R.string.map_download_failed,
                    R.string.universal_ok, -1, buttonListener);
        }

        return dialog;
    }
}
