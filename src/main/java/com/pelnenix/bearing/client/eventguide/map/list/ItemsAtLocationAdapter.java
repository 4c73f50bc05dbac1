/*
 * Renders rows of a merged cursor of locations, organizations and activities into a list item
 * layout with a title, an optional subtitle and a hidden icon. getView reuses the row view and
 * caches its child views in a ViewHolder stored as the view tag. fillView then copies the model's
 * current cursor row into ContentValues. The kind of row is recognised by which name column it
 * carries, and the static generateUrl uses the same test to build the link that opens the item.
 */
package com.pelnenix.bearing.client.eventguide.map.list;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.controller.list.AListWithPendingViewAdapter;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.date.DateUtility;

import java.util.TimeZone;

/**
 * This list adapter is used for displaying a list of items at a location (Map Intent).
 * 
 */
public class ItemsAtLocationAdapter extends AListWithPendingViewAdapter {

    TimeZone timeZone; // this is used for displaying date/time
    
    public ItemsAtLocationAdapter() {
        timeZone = Event.getSelectedEventTimeZone();
    }

    /* (non-Javadoc)
     * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled view is passed in. A null context or a
        // failed inflation returns null instead of a view.
        if (convertView == null) {
            Context context = parent.getContext();
            if (context == null) {
                return null;
            }
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_guide_left_image, parent, false);
            if (convertView == null) {
                return null;
            }
        }
        
        ViewHolder holder = (ViewHolder)convertView.getTag();
        
        // Recycled views already carry their holder, so the findViewById lookups run once per
        // inflated row.
        if (holder == null) {
            holder = new ViewHolder();
            holder.title = ((TextView) convertView.findViewById(R.id.list_item_title));
            holder.subtitle = ((TextView) convertView.findViewById(R.id.list_item_subtitle));
            holder.icon = ((ImageView) convertView.findViewById(R.id.list_item_async_image));
            convertView.setTag(holder);
        }
        fillView(position, (CursorModel<?>) getModel(), holder);
        return convertView;
    }

    // Fill the list view with data
    private void fillView(int position, CursorModel<?> model, ViewHolder holder) {
        if (model == null) {
            return;
        }

        // When the item at this position is not a Cursor, nothing is written and the row keeps
        // whatever text it showed before.
        if (model.getItem(position) instanceof Cursor) {
        Cursor cursor = (Cursor) model.getItem(position);
        ContentValues cv = new ContentValues();
        DatabaseQueryHelper.cursorRowToContentValues(cursor, cv);

        String title = getName(cv);
        holder.title.setText(title);

        // If it is an activity we will put the start / end date as subtitle
        // If there is no date it will not show anything.
        String subtitle = getFormattedStartEndDate(cv);
        holder.subtitle.setText(subtitle);
        // Location and organization rows produce a null subtitle, so their subtitle view is
        // removed from the layout rather than left blank.
        holder.subtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);

        // We will leave the icon blank for now.
        holder.icon.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the title by which column is present: name for location rows, then organization_name,
     * else activity_name. A row with none of these gives null.
     */
    protected String getName(ContentValues cv) {
        String title;
        if (cv.containsKey("name")) {
            title = cv.getAsString("name");
        } else if (cv.containsKey("organization_name")) {
            title = cv.getAsString("organization_name");
        } else {
            title = cv.getAsString("activity_name");
        }
        return title;
    }
    
    /**
     * Only activity rows have dates. Both datetime strings are passed to DateUtility as read, and
     * either may be null.
     */
    protected String getFormattedStartEndDate(ContentValues cv) {
        if (!cv.containsKey("activity_name")) {
            return null;
        }
        return DateUtility.formatDisplayableStartAndEndDate(
                cv.getAsString("start_datetime"), cv.getAsString("end_datetime"));
    }

    public static String generateUrl(ContentValues cv) {
        String tableName;
        if (cv.containsKey("name")) {
            tableName = "locations";
        } else if (cv.containsKey("organization_name")) {
            tableName = "organizations";
        } else {
            tableName = "activities";
        }
        String baseTable = EntityMetadata.baseTableNameFor(tableName);
        String oid = cv.getAsString("oid");
        if (baseTable.equals("maps")) {
            return String.format("%s/?tableName=%s&oid=%s", "nx://map",  baseTable, oid);
        } else {
            return String.format("%s/?tableName=%s&oid=%s", "nx://detail",  baseTable, oid);
        }
    }

    // **************************
    // *** Nested Classes
    // **************************

    protected static class ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView icon;
    }
    
}
