/*
 * Renders the rows of an hourly schedule list and lets fast scrolling jump by section label. Each
 * row shows all schedule items that the model groups under the current date query and the row's
 * section header, with times shown in the event's time zone. Section lookups use sectionsList for
 * order and sectionToItemMap for positions. When the list is detached, the adapter sends a local
 * broadcast so other parts of the app can react.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.eventguide.myschedule.view.SummaryScheduleItemView;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class ScheduleItemDataSourceAdapter extends ADataSourceAdapter implements SectionIndexer
{
    private static final Object TAG = ScheduleItemDataSourceAdapter.class.getSimpleName();
    /**
     * Fixed at construction: the event's own zone, or the device default when no event is given.
     */
    private final TimeZone         tz;
    /**
     * Maps a section label to the list position where that section starts, and
     * getPositionForSection reads it.
     */
    HashMap<String,Integer> sectionToItemMap = new HashMap<String,Integer>();
    /**
     * Ordered section labels; a label's index in this list is its section index for
     * SectionIndexer.
     */
    ArrayList<String>       sectionsList     = new ArrayList<String>();

    public ScheduleItemDataSourceAdapter(final Event event)
    {

        // Set the time zone
        if (event != null) {
            tz = TimeZone.getTimeZone(event.getTimeZone());
        }
        else {
            tz = TimeZone.getDefault();
        }


    }

    /**
     * Recycled views are reused as they are, so only a newly created view needs its time zone set.
     * Every call runs setupView again with the items for this row.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SummaryScheduleItemView view;
        HourlyScheduleItemModel model = (HourlyScheduleItemModel)getModel();
        ListItem<ScheduleItem> listItem = model.getItem(position);
        String mySchedDate = model.getQuery();
        String itemSectionHdr = listItem.getSectionHeader();

        if (convertView == null) {
            view = new SummaryScheduleItemView(parent.getContext());
            convertView = view;

            view.setTimeZone(tz);
        }
        else {
            view = (SummaryScheduleItemView)convertView;
        }
        // The date query and the row's section header together pick the group of items, so each
        // row can show several items that share a header.
        view.setupView(mySchedDate, itemSectionHdr, model.getGroupedScheduleItems(mySchedDate, itemSectionHdr));

        return convertView;
    }

    public void onDetach() {
        super.onDetach();
        // LocalBroadcastManager delivers this intent only inside the app's own process. It is sent
        // after the superclass has finished detaching.
        Intent leavingIntent = new Intent("com.pelnenix.schedule.leaving");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(leavingIntent);
    }

    @Override
    public Object[] getSections() {
        return sectionsList.toArray();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // sectionIndex must be a valid index into sectionsList, and that label must have an entry
        // in sectionToItemMap, because the Integer is unboxed to int.
        return sectionToItemMap.get(sectionsList.get(sectionIndex));
    }

    @Override
    public int getSectionForPosition(int itemPosition) {
        // Stays 0 when the item is not a ScheduleItem or its name is empty.
        int result = 0;
        Object item = getModel().getItem(itemPosition);
        ScheduleItem scheduleItem = item instanceof ScheduleItem ? (ScheduleItem)item : null;
        String str = scheduleItem != null ? scheduleItem.getName() : null;
        if (str !=null && str.length() > 0) {
            // The first letter of the name is used as the label, so "Keynote" looks up "K".
            // indexOf returns -1 if that letter is not in sectionsList.
            String firstChar = str.substring(0, 1);
            result =    sectionsList.indexOf(firstChar);
        }
        return result;
    }

    @Override
    public int getItemViewType(final int position)
    {
        final ListItem listItem = (ListItem)getModel().getItem(position);

        // Section headers report getViewTypeCount() and every other row reports one less, so
        // headers and items are never given each other's recycled views.
        return (listItem.getListItemType() == ListItem.ListItemType.SECTION_HEADER ? getViewTypeCount() : getViewTypeCount() - 1);

    }
}
