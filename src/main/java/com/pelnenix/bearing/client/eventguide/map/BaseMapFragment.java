package com.pelnenix.bearing.client.eventguide.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.maps.model.MapMarkerManager;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the map screens: the map of the arguments ("oid"; a geo map without one shows the event's first geo map),
 * its settings, the locations it was opened for ("locationOids") or the search it was opened with ("search"), and
 * the marker manager that loads the markers (with the footer's filter buttons) for the subclass to show.
 */
public abstract class BaseMapFragment extends Fragment implements MapMarkerManager.MapMarkerManagerDelegate {

    /** Whether the screen is shown again after a configuration change (e.g. a rotation). */
    protected static class RotationState {
        private final boolean rotated;

        RotationState(boolean rotated) {
            this.rotated = rotated;
        }

        public boolean hasRotated() {
            return rotated;
        }
    }

    protected RotationState rotationState;
    /** the location whose popup is to be opened once its marker is shown */
    protected String popupLocationOid;
    protected String submittedSearchString;

    private Map theMap;
    private boolean mapLoaded;
    private MapMarkerManager mapMarkerManager;

    /** The layout of the screen: it holds the map (R.id.map) and the footer's filter buttons. */
    public abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rotationState = new RotationState(savedInstanceState != null);
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        submittedSearchString = arguments.getString("search");
        popupLocationOid = savedInstanceState != null ? savedInstanceState.getString("popup_location")
                : arguments.getString("popup_location");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getTheMap() != null) {
            getMapMarkerManager().initViews(view);
        }
    }

    public Map getTheMap() {
        if (!mapLoaded) {
            mapLoaded = true;
            String oid = getMapOid();
            if (!TextUtils.isEmpty(oid)) {
                theMap = SyncObject.findFirstByOid(Map.class, oid);
            } else {
                theMap = SyncObject.findFirstByCriteria(Map.class, "map_type IS NULL OR UPPER(map_type) != ?",
                        Map.MapType.IMAGE.name());
            }
        }
        return theMap;
    }

    public String getMapOid() {
        if (theMap != null) {
            return theMap.getOid();
        }
        return getArguments() != null ? getArguments().getString("oid") : null;
    }

    /**
     * @return the map's settings, their names prefixed with "map." (nested ones joined by dots, e.g.
     * map.coverage.center.latitude)
     */
    public java.util.Map<String, String> getMapSettings() {
        java.util.Map<String, String> settings = new HashMap<>();
        Map map = getTheMap();
        String json = map != null ? map.getAsString("settings") : null;
        if (!TextUtils.isEmpty(json)) {
            try {
                flatten("map", new JSONObject(json), settings);
            } catch (JSONException e) {
                // no settings
            }
        }
        return settings;
    }

    private static void flatten(String prefix, JSONObject json, java.util.Map<String, String> into) {
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof JSONObject) {
                flatten(prefix + "." + key, (JSONObject) value, into);
            } else if (value != null && value != JSONObject.NULL) {
                into.put(prefix + "." + key, String.valueOf(value));
            }
        }
    }

    /** The locations the map was opened for ("locationOids": a list, or oids separated by commas). */
    public List<String> getPrimaryLocationOids() {
        ArrayList<String> oids = new ArrayList<>();
        Bundle arguments = getArguments();
        Object value = arguments != null ? arguments.get("locationOids") : null;
        if (value instanceof String[]) {
            oids.addAll(Arrays.asList((String[]) value));
        } else if (value instanceof List) {
            for (Object oid : (List<?>) value) {
                oids.add(String.valueOf(oid));
            }
        } else if (value instanceof String && !((String) value).isEmpty()) {
            oids.addAll(Arrays.asList(((String) value).split(",")));
        }
        return oids;
    }

    public boolean isSearchingOrHasSpecifiedLocation() {
        return !TextUtils.isEmpty(submittedSearchString) || !getPrimaryLocationOids().isEmpty();
    }

    /**
     * Starts the search of the arguments: by text ("search") or for the locations ("locationOids").
     *
     * @return whether a search was started
     */
    protected boolean doSearch(Bundle args) {
        if (args == null || getTheMap() == null) {
            return false;
        }
        String search = args.getString("search");
        List<String> locationOids = args.getStringArrayList("locationOids");
        if (!TextUtils.isEmpty(search)) {
            getMapMarkerManager().searchForMarkers(search);
            return true;
        } else if (locationOids != null && !locationOids.isEmpty()) {
            getMapMarkerManager().searchForMarkers(locationOids.toArray());
            return true;
        }
        return false;
    }

    public MapMarkerManager getMapMarkerManager() {
        if (mapMarkerManager == null) {
            mapMarkerManager = new MapMarkerManager(getTheMap(), this);
            mapMarkerManager.getDataSource().setPrimaryLocations(getPrimaryLocationOids());
        }
        return mapMarkerManager;
    }

    @Override
    public void clearSearch(View view) {
        submittedSearchString = null;
    }

    public void onBackPressed() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }
}
