package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;

/**
 * The side menu's top entry: the event's name; tapping it leaves the event for the list of all events.
 */
public class SwitchEventItemsModel extends NavigationItemsModel {

    public SwitchEventItemsModel(Resources resources, Event event) {
        super(resources, event);
    }

    @Override
    public String getSectionTitle() {
        return resources.getString(R.string.side_nav_all_events, event.getName());
    }

    @Override
    protected int getHeaderIconRes() {
        return R.drawable.ic_nav_all_events;
    }
}
