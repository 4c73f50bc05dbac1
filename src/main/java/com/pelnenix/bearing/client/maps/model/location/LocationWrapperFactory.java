package com.pelnenix.bearing.client.maps.model.location;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.map.CustomTileProvider;
import com.pelnenix.bearing.client.maps.model.MapPoint;
import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.util.date.DateUtility;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps the event's locations for a map: their point (a geo map's latitude/longitude, or an image map's x/y brought
 * to the coordinates its tiles are shown at) and the things at them (sessions, exhibitors).
 */
public final class LocationWrapperFactory {
    private static final double TILE_SIZE = 256;

    private LocationWrapperFactory() {
    }

    /**
     * The coordinates of a point of an image map: the image is shown at 100% at the tile provider's max zoom, its
     * top-left corner at column 0 of the row the provider shifts its tiles by.
     */
    public static LatLng mapPointToLatLng(MapPoint point) {
        int zoom = CustomTileProvider.getMaxZoom();
        double worldSize = TILE_SIZE * Math.pow(2, zoom);
        double rowShift = -CustomTileProvider.shiftToFitScale(0, zoom);
        double x = point.x / worldSize;
        double y = (point.y + rowShift * TILE_SIZE) / worldSize;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }

    /** The location as a marker of the map, or null if it has no point on it. */
    public static BaseLocation wrap(Location location, Map map) {
        LatLng point;
        if (map != null && map.getType() == Map.MapType.IMAGE) {
            Double x = location.getAsDouble("x");
            Double y = location.getAsDouble("y");
            point = x == null || y == null ? null : mapPointToLatLng(new MapPoint(x.intValue(), y.intValue()));
        } else {
            point = location.getLatitude() == null || location.getLongitude() == null ? null
                    : new LatLng(location.getLatitude(), location.getLongitude());
        }
        return point == null ? null : new BaseLocation(location.getOid(), location.getName(), point);
    }

    /** Something at a location: a session or an exhibitor. */
    public static class Thing {
        public final String tableName;
        public final String oid;
        public final String name;
        public final String start;
        public final String end;

        public Thing(String tableName, String oid, String name, String start, String end) {
            this.tableName = tableName;
            this.oid = oid;
            this.name = name;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * A marker of the map: a location (with the other locations at the same point merged into it) and the things
     * at it.
     */
    public static class BaseLocation implements ILocationItem {
        private final String locationOid;
        private final String name;
        private final LatLng point;
        private final Set<String> mergedLocationOids = new LinkedHashSet<>();
        private final List<Thing> things = new ArrayList<>();

        BaseLocation(String locationOid, String name, LatLng point) {
            this.locationOid = locationOid;
            this.name = name;
            this.point = point;
            mergedLocationOids.add(locationOid);
        }

        @Override
        public BaseLocation getLocation() {
            return this;
        }

        public String getLocationOid() {
            return locationOid;
        }

        public String getName() {
            return name;
        }

        public String getTitle() {
            return name;
        }

        public LatLng getPoint() {
            return point;
        }

        public void addThing(Thing thing) {
            things.add(thing);
        }

        /** Takes in the other location at the same point. */
        public void merge(BaseLocation other) {
            mergedLocationOids.addAll(other.mergedLocationOids);
            things.addAll(other.things);
        }

        public boolean hasMergedLocations() {
            return mergedLocationOids.size() > 1;
        }

        public Set<String> getMergedLocationOids() {
            return mergedLocationOids;
        }

        public String tallyMergedLocations() {
            return ApplicationDelegate.getContext().getResources().getQuantityString(R.plurals.map_locations_count,
                    mergedLocationOids.size(), mergedLocationOids.size());
        }

        public boolean hasManyThings() {
            return things.size() > 1;
        }

        /** Many things are listed (nx://itemsAtLocation); one thing, or the location itself, opens its detail. */
        public boolean shouldUseListUrl() {
            return hasManyThings();
        }

        public String tallyThingsAtLocation() {
            return ApplicationDelegate.getContext().getResources().getQuantityString(R.plurals.map_things_count,
                    things.size(), things.size());
        }

        public String getEntityName() {
            return things.isEmpty() ? name : things.get(0).name;
        }

        public String getEntityTableName() {
            return things.isEmpty() ? "locations" : things.get(0).tableName;
        }

        public String getEntityOid() {
            return things.isEmpty() ? locationOid : things.get(0).oid;
        }

        public String getStartEndDate() {
            Thing thing = things.isEmpty() ? null : things.get(0);
            return thing == null || thing.start == null ? null : DateUtility.formatDisplayableStartAndEndDate(thing.start, thing.end);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof BaseLocation && locationOid.equals(((BaseLocation) other).locationOid);
        }

        @Override
        public int hashCode() {
            return locationOid.hashCode();
        }
    }
}
