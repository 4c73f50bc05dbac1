/*
 * Finds the map markers to show. Callers set the primary locations, a filter or a search, then
 * call load, which cancels the previous task and runs findLocations on the thread pool.
 * findLocations reads the map's locations, attaches their sessions and organizations, selects oids
 * by the current criteria, and merges locations that share a point. The result reaches the
 * delegate on the main thread. The map, filter, primaries and search go into a parcel; the
 * delegate and task do not.
 */
package com.pelnenix.bearing.client.maps.model;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.StringUtility;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The markers of a map: its locations (with the sessions and exhibitors at them) that the filter, the search or the
 * persistent (primary) locations select, loaded in the background and handed to the delegate. Locations at the same
 * point are merged into one marker.
 */
public class MapMarkerDataSource implements Parcelable, CCMapConstants {

    public interface MapMarkerDataSourceDelegate {
        void onReceiveResults(LocationWrapperFactory.BaseLocation... locations);

        /** @param hasMoreLocations whether the load found any location */
        void onNoMoreResults(boolean hasMoreLocations);

        /** The search found nothing. */
        void onNoResults();
    }

    private Map map;
    private MapFilterMode filterMode = MapFilterMode.NONE;
    private ArrayList<String> primaryLocationOids = new ArrayList<>();
    private String searchText;
    private ArrayList<String> searchOids;
    /**
     * Held weakly so the data source does not keep its delegate alive; results are dropped once
     * the delegate is gone.
     */
    private WeakReference<MapMarkerDataSourceDelegate> delegate;
    private AsyncTask<Void, Void, List<LocationWrapperFactory.BaseLocation>> task;

    public MapMarkerDataSource(Map map) {
        this.map = map;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. The filter mode travels as its
     * ordinal, so reordering MapFilterMode changes what a stored parcel means.
     */
    protected MapMarkerDataSource(Parcel in) {
        map = in.readParcelable(Map.class.getClassLoader());
        filterMode = MapFilterMode.values()[in.readInt()];
        primaryLocationOids = in.createStringArrayList();
        searchText = in.readString();
        searchOids = in.createStringArrayList();
    }

    public void setDelegate(MapMarkerDataSourceDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void setPrimaryLocations(List<String> locationOids) {
        // Stores a copy, so later changes to the caller's list do not affect the selection; null
        // clears the primaries.
        primaryLocationOids = locationOids == null ? new ArrayList<String>() : new ArrayList<>(locationOids);
    }

    /**
     * A merged marker counts as primary when any one of the locations merged into it is primary.
     */
    public boolean isPrimaryLocation(LocationWrapperFactory.BaseLocation location) {
        for (String oid : location.getMergedLocationOids()) {
            if (primaryLocationOids.contains(oid)) {
                return true;
            }
        }
        return false;
    }

    /** Selects the markers of the filter (ending any search); {@link #load()} loads them. */
    public MapMarkerDataSource applyFilter(MapFilterMode mode) {
        // Does not load; it returns this, so a caller can chain applyFilter(mode).load().
        filterMode = mode;
        searchText = null;
        searchOids = null;
        return this;
    }

    /** Loads the markers of the locations whose name, or the name of something at them, holds the text. */
    public void search(String text) {
        searchText = text;
        searchOids = null;
        load();
    }

    /** Loads the markers of the locations of these oids. */
    public void search(Object[] locationOids) {
        searchText = null;
        // Each oid goes through String.valueOf, so an Integer 12 matches the stored oid "12".
        searchOids = new ArrayList<>();
        for (Object oid : locationOids) {
            searchOids.add(String.valueOf(oid));
        }
        load();
    }

    public void reload() {
        load();
    }

    public void load() {
        // cancel(false) does not interrupt a running query, but AsyncTask skips onPostExecute for
        // a cancelled task, so stale results never reach the delegate.
        if (task != null) {
            task.cancel(false);
        }
        // Decided when load starts, so a later change to the search does not alter how this task's
        // result is reported.
        final boolean searching = searchText != null || searchOids != null;
        task = new AsyncTask<Void, Void, List<LocationWrapperFactory.BaseLocation>>() {
            @Override
            protected List<LocationWrapperFactory.BaseLocation> doInBackground(Void... params) {
                return findLocations();
            }

            @Override
            protected void onPostExecute(List<LocationWrapperFactory.BaseLocation> locations) {
                MapMarkerDataSourceDelegate target = delegate != null ? delegate.get() : null;
                if (target == null) {
                    return;
                }
                // An empty result means onNoResults only while searching; otherwise the delegate
                // gets the results, possibly an empty array.
                if (locations.isEmpty() && searching) {
                    target.onNoResults();
                } else {
                    target.onReceiveResults(locations.toArray(new LocationWrapperFactory.BaseLocation[0]));
                }
                target.onNoMoreResults(!locations.isEmpty());
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on a background thread.
     */
    List<LocationWrapperFactory.BaseLocation> findLocations() {
        List<LocationWrapperFactory.BaseLocation> found = new ArrayList<>();
        if (map == null) {
            return found;
        }
        // Keeps the query's order, so markers come out in location order.
        LinkedHashMap<String, LocationWrapperFactory.BaseLocation> byOid = new LinkedHashMap<>();
        for (Location location : SyncObject.findByCriteria(Location.class, "map_oid = ?", new String[]{map.getOid()}, null)) {
            LocationWrapperFactory.BaseLocation wrapped = LocationWrapperFactory.wrap(location, map);
            if (wrapped != null) {
                byOid.put(location.getOid(), wrapped);
            }
        }
        // With no locations, the queries below are skipped, which also avoids an IN clause with no
        // members.
        if (byOid.isEmpty()) {
            return found;
        }
        String[] oids = byOid.keySet().toArray(new String[0]);
        // The oids are passed as the bound arguments of this clause.
        String inLocations = "location_oid IN (" + StringUtility.questionMarksSeperatedByDelimiter(oids.length, ",") + ")";
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        // Maps a "table oid" key such as "activities 42" to the oid of its location, so the
        // bookmark and reminder filter can place a marked session or exhibitor.
        LinkedHashMap<String, String> thingLocations = new LinkedHashMap<>();
        // Pairs of location oid and name, used by the text search to select a location through
        // what is at it.
        List<String[]> thingNames = new ArrayList<>();
        try (Cursor sessions = helper.cursorForQuery("v_all_activities",
                new String[]{"oid", "activity_name", "location_oid", "start_datetime", "end_datetime"},
                inLocations, oids, null, "start_datetime ASC", null, DBContext.DBContextType.EVENT)) {
            // A null cursor counts as no rows.
            while (sessions != null && sessions.moveToNext()) {
                // get cannot return null here, because the query only returns rows for oids that
                // are keys of byOid.
                byOid.get(sessions.getString(2)).addThing(new LocationWrapperFactory.Thing("activities",
                        sessions.getString(0), sessions.getString(1), sessions.getString(3), sessions.getString(4)));
                thingLocations.put("activities " + sessions.getString(0), sessions.getString(2));
                thingNames.add(new String[]{sessions.getString(2), sessions.getString(1)});
            }
        }
        try (Cursor organizations = helper.cursorForQuery("v_organizations",
                new String[]{"oid", "organization_name", "location_oid"},
                inLocations, oids, null, "organization_name ASC", null, DBContext.DBContextType.EVENT)) {
            while (organizations != null && organizations.moveToNext()) {
                byOid.get(organizations.getString(2)).addThing(new LocationWrapperFactory.Thing("organizations",
                        organizations.getString(0), organizations.getString(1), null, null));
                thingLocations.put("organizations " + organizations.getString(0), organizations.getString(2));
                thingNames.add(new String[]{organizations.getString(2), organizations.getString(1)});
            }
        }

        // Primary locations are selected in every mode, even with nothing else chosen.
        Set<String> selected = new HashSet<>(primaryLocationOids);
        // The oid search wins over the text search, and either search wins over the filter mode.
        // With MapFilterMode.NONE and no search, only the primaries are selected.
        if (searchOids != null) {
            selected.addAll(searchOids);
        } else if (searchText != null) {
            // Case is ignored by lowercasing both sides in the default locale, and any substring
            // matches; for example, "hall" matches "Main Hall".
            String text = searchText.toLowerCase(Locale.getDefault());
            for (LocationWrapperFactory.BaseLocation location : byOid.values()) {
                if (location.getName() != null && location.getName().toLowerCase(Locale.getDefault()).contains(text)) {
                    selected.add(location.getLocationOid());
                }
            }
            for (String[] thing : thingNames) {
                if (thing[1] != null && thing[1].toLowerCase(Locale.getDefault()).contains(text)) {
                    selected.add(thing[0]);
                }
            }
        } else if (filterMode == MapFilterMode.ALL) {
            selected.addAll(byOid.keySet());
        } else if (filterMode == MapFilterMode.BOOKMARKS || filterMode == MapFilterMode.REMINDERS) {
            String table = filterMode == MapFilterMode.BOOKMARKS ? "bookmarks" : "reminders";
            try (Cursor marked = helper.cursorForQuery(table, new String[]{"entity_table_name", "entity_record_oid"},
                    null, null, null, null, null, DBContext.DBContextType.EVENT)) {
                while (marked != null && marked.moveToNext()) {
                    // A bookmarked location counts directly. Anything else is looked up in
                    // thingLocations, so bookmarks of other tables, or of things not on this map,
                    // give null and are skipped.
                    String locationOid = "locations".equals(marked.getString(0)) ? marked.getString(1)
                            : thingLocations.get(marked.getString(0) + " " + marked.getString(1));
                    if (locationOid != null) {
                        selected.add(locationOid);
                    }
                }
            }
        }

        // The first selected location at a point becomes the marker and later ones are merged into
        // it; only locations at exactly the same LatLng are merged.
        LinkedHashMap<LatLng, LocationWrapperFactory.BaseLocation> byPoint = new LinkedHashMap<>();
        for (LocationWrapperFactory.BaseLocation location : byOid.values()) {
            if (!selected.contains(location.getLocationOid())) {
                continue;
            }
            LocationWrapperFactory.BaseLocation atPoint = byPoint.get(location.getPoint());
            if (atPoint == null) {
                byPoint.put(location.getPoint(), location);
            } else {
                atPoint.merge(location);
            }
        }
        found.addAll(byPoint.values());
        return found;
    }

    // == Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor.
        dest.writeParcelable(map, flags);
        dest.writeInt(filterMode.ordinal());
        dest.writeStringList(primaryLocationOids);
        dest.writeString(searchText);
        dest.writeStringList(searchOids);
    }

    public static final Parcelable.Creator<MapMarkerDataSource> CREATOR = new Parcelable.Creator<MapMarkerDataSource>() {
        @Override
        public MapMarkerDataSource createFromParcel(Parcel in) {
            return new MapMarkerDataSource(in);
        }

        @Override
        public MapMarkerDataSource[] newArray(int size) {
            return new MapMarkerDataSource[size];
        }
    };
}
