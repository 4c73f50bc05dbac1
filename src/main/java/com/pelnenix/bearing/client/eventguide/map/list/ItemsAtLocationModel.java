/*
 * Loads the locations, organizations and activities that match a set of location oids on one map,
 * and exposes them as one MergeCursor. loadWithMore runs the three queries and replaces the cursor
 * field. getItem, getCount and the closed checks all read that field, so they report no data until
 * a load has run. getItem moves the shared cursor and returns it, so a caller must read the row
 * before another position is requested.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.StringUtility;

public class ItemsAtLocationModel extends CursorModel <Object> {
    private MergeCursor cursor;
    private final String[] locationOids;
    private final String mapOid;

    public ItemsAtLocationModel(String mapOid, String... locationOids) {
        super();
        this.locationOids = locationOids;
        this.mapOid = mapOid;
    }

    @Override
    public boolean hasCursor() {
        // An open cursor counts as present. Before the first load the field is null, so this is
        // false.
        return !isClosed();
    }

    @Override
    public void closeCursor() {
        cursor.close();
    }

    @Override
    public boolean isClosed() {
        return ((cursor == null) || cursor.isClosed());
    }

    @Override
    public Cursor getMergeCursor() {
        return cursor;
    }

    @Override
    public Uri getContentUri() {
        // The content URI is always the locations entity of the selected event, whatever mix of
        // items the cursor holds.
        return EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "locations").build();
    }

    @Override
    public Object getItem(int position) {
        // Returns the cursor itself, positioned on the row. It returns null when there is no open
        // cursor or the position is out of range.
        return hasCursor() && cursor.moveToPosition(position) ? cursor : null;
    }

    @Override
    public int getCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public void loadWithMore(boolean moreData) {
        StorageManager manager = StorageManager.getInstance();
        DatabaseQueryHelper databaseQueryHelper = manager.getDatabaseQueryHelper();
        
        Cursor locationsCursor = generateLocationsCursor(databaseQueryHelper);
        Cursor activitiesCursor = generateActivitiesCursor(databaseQueryHelper);
        Cursor organizationsCursor = generateOrganizationsCursor(databaseQueryHelper);
        
        // Locations are queried only for GEO maps. The merged order is locations, then
        // organizations, then activities. Each block is sorted on its own, so the list is grouped
        // by kind rather than sorted as a whole. Activities are queried before organizations but
        // placed after them.
        if (locationsCursor != null) {
            cursor = new MergeCursor(new Cursor[] {locationsCursor, organizationsCursor, activitiesCursor});
        } else {
            cursor = new MergeCursor(new Cursor[] {organizationsCursor, activitiesCursor});
        }
    }

    private Cursor generateOrganizationsCursor(DatabaseQueryHelper databaseQueryHelper) {
        // The number of placeholders comes from the same array that is bound as the selection
        // arguments, so the two always match. A null array counts as zero.
        String selection = "location_oid in (" + StringUtility.questionMarksSeperatedByDelimiter(locationOids == null ? 0 : locationOids.length, ",") + ")";

        Cursor orgsCursor = databaseQueryHelper.cursorForQuery("v_organizations",
                    new String[] { "organization_name", "oid", "location_oid", "asset_path", "asset_url" },
                    selection, locationOids, null, "organization_name ASC", null, DBContext.DBContextType.EVENT);
        if (orgsCursor != null) {
            // The count is discarded. The call is made for its side effect: for a lazily run
            // database cursor, it makes the query execute now, during the load.
            orgsCursor.getCount();
        }
        return orgsCursor;
    }

    private Cursor generateActivitiesCursor(DatabaseQueryHelper databaseQueryHelper) {
        String selection = "location_oid in (" + StringUtility.questionMarksSeperatedByDelimiter(locationOids == null ? 0 : locationOids.length, ",") + ")";
        Cursor cursor = databaseQueryHelper.cursorForQuery(
            "v_all_activities",
            new String[] { "activity_name", "oid", "location_oid", "start_datetime", "end_datetime", "asset_path", "asset_url" },
            selection, locationOids, null, "start_datetime ASC", null, DBContext.DBContextType.EVENT);
        if (cursor != null) {
            cursor.getCount();
        }
        return cursor;
    }

    private Cursor generateLocationsCursor(DatabaseQueryHelper databaseQueryHelper) {
        // Location rows are added only when the map found by this oid has type GEO. Otherwise null
        // is returned and loadWithMore leaves locations out of the merge. These rows carry only
        // name and oid, which is what the adapter's name test relies on.
        Map map = SyncObject.findFirstByOid(Map.class, mapOid);
        if ((map != null) && (map.getType() == Map.MapType.GEO)) {
            String selection = "oid in (" + StringUtility.questionMarksSeperatedByDelimiter(locationOids == null ? 0 : locationOids.length, ",") + ")";
            Cursor locations = databaseQueryHelper.cursorForQuery("locations", new String[] { "name", "oid" }, selection, locationOids, null, "name ASC", null, DBContext.DBContextType.EVENT);
            if (locations != null) {
                locations.getCount();
            }
            return locations;
        }
        return null;
    }
}
