/*
 * Opens the right map screen for a link or intent. It merges URL query parameters into the intent
 * extras, then either goes straight to the geo map when the link host matches the geo-map host
 * string, or resolves a Map from an "oid" or from the first of "locationOids". The chosen
 * GeoMapFragment or CustomMapFragment replaces the container after the back stack is popped. Any
 * failure to resolve a map shows a toast and finishes the activity.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;
import com.pelnenix.util.CCLogger;

import java.util.Hashtable;

public class MapDispatchActivity extends GuideActivity {

  private static final String TAG = "MapDispatchActivity";

  static final Map.MapType DEFAULT_MODE = Map.MapType.GEO;

  String[] locationOids;
  String oid;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before either branch; it makes sure the intent has an extras bundle and fills oid
    // and locationOids.
    parseParameters();
    if (getIntent().getData() != null && getString(R.string.cc_data_host_geo_map)
        .equals(getIntent().getData().getHost())) {
      openGeoMap();
    } else {
      openMap();
    }
  }

  private void openGeoMap() {
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {

        return true;
      }

      @Override
      protected void onPostExecute(Boolean canOpenGeoMap) {
        // onPostExecute runs on the main thread, so the fragment transaction is made there; a
        // false result shows the not-found message and closes the screen.
        if(canOpenGeoMap) {
          Bundle arguments = getIntent().getExtras();
          navigateWithoutBackstack(getSupportFragmentManager(), arguments, Map.MapType.GEO);
        } else {
          dismissWithErrorMessage(
            getString(R.string.map_not_found));
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  final void openMap() {
    Map map;
    try {
      if (oid == null) {
        if (locationOids == null) {
          throw new NoLocationException(null);
        }
        // Only the first location oid is used to pick the map. Its oid is stored back into oid so
        // the fragment gets it in the "oid" extra.
        map = getMapForLocation(locationOids[0]);
        oid = map.getOid();
      } else {
        map = getMapForOid(oid);
      }
    } catch (NoLocationException e) {
      CCLogger.error(TAG, "onCreate", e.getMessage());
      dismissWithErrorMessage(getString(R.string.no_locations_no_map));
      return;
    } catch (NoMapException e) {
      CCLogger.error(TAG, "onCreate", e.getMessage());
      dismissWithErrorMessage(getString(R.string.map_not_found));
      return;
    }


    // Not null, because parseParameters puts a bundle on the intent when none was there.
    Bundle arguments = getIntent().getExtras();
    arguments.putString("oid", oid);

    Map.MapType mapType = map.getType();
    // Any type other than IMAGE or GEO ends the activity instead of opening a fragment.
    if (mapType != Map.MapType.IMAGE && mapType != Map.MapType.GEO) {
      dismissWithErrorMessage(getString(R.string.map_not_found));
      return;
    }

    //navigate
    navigateWithoutBackstack(getSupportFragmentManager(), arguments, mapType);
  }

  /**
   * Pops the backstack and replaces the current fragment with the map fragment for the given
   * map type, falling back to {@link #DEFAULT_MODE} when no type is given.
   */
  protected void navigateWithoutBackstack(FragmentManager fragmentManager, Bundle arguments, Map.MapType mapType) {
    // Pops before replacing, so the map fragment does not stack on a previous one.
    fragmentManager.popBackStack();

    if (mapType == null) {
      mapType = DEFAULT_MODE;
    }

    FragmentTransaction ft = fragmentManager.beginTransaction();

    Fragment mapFragment;
    if (Map.MapType.GEO == mapType) {
      mapFragment = new GeoMapFragment();
    } else {
      // Every type that is not GEO, including IMAGE from openMap, gets the custom image map
      // fragment.
      mapFragment = new CustomMapFragment();
    }
    mapFragment.setArguments(arguments);
    ft.replace(R.id.container, mapFragment, "centerFragment");
    ft.commit();
  }

  static class NoMapException extends Exception {

    NoMapException(String oid) {
      super(String.format("No map with oid = %s found", oid));
    }
  }

  static class NoLocationException extends Exception {

    NoLocationException(String oid) {
      super(String.format("No location with oid = %s found", oid));
    }
  }

  public static Map getMapForOid(String oid) throws NoMapException {
    Map map = Map.findFirstByOid(Map.class, oid);
    if (map == null) {
      throw new NoMapException(oid);
    }

    return map;
  }

  public static Map getMapForLocation(String oid) throws NoLocationException, NoMapException {
    Location location = Location.findFirstByOid(Location.class, oid);

    if (location == null) {
      throw new NoLocationException(oid);
    }

    return getMapForOid(location.getMapOid());
  }

  protected void parseParameters() {
    Bundle extras = getIntent().getExtras();
    if (extras == null) { // a link without parameters (nx://geoMap)
      // The new bundle is attached to the intent so later getExtras calls see the values added
      // here.
      getIntent().putExtras(extras = new Bundle());
    }

    if (TextUtils.isEmpty(extras.getString("oid"))) {
      // Only runs when no oid was passed directly; query keys overwrite extras that have the same
      // name.
      Hashtable<String, String> queryParameters = NavigatorUrl.parseQueryParameters(getIntent().getDataString());
      for (String key : queryParameters.keySet()) {
        extras.putString(key, queryParameters.get(key));
      }
      getIntent().putExtras(extras);
    }


    if (extras.containsKey("locationOids")) {
      // A value stored as a single String makes getStringArray return null; it is then wrapped as
      // a one-element array.
      locationOids = extras.getStringArray("locationOids");

      if (locationOids == null) {
        locationOids = new String[1];
        locationOids[0] = extras.getString("locationOids");
      }
    }
    oid = extras.getString("oid");
  }

  protected void dismissWithErrorMessage(String message) {
    String error = "onCreate " + message;
    CCLogger.error(TAG, error);

    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    // The toast is shown at the top, 20 pixels down, and finish closes the activity straight after
    // it is shown.
    toast.setGravity(Gravity.TOP, 0, 20);
    toast.show();
    finish();
  }
}
