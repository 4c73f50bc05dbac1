package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.model.Event;

/**
 * The side menu's "Home" entry: back to the guide's home.
 */
public class HomeItemsModel extends NavigationItemsModel {

    public HomeItemsModel(Resources resources, Event event) {
        super(resources, event);
    }

    @Override
    public String getSectionTitle() {
        return resources.getString(R.string.side_nav_home);
    }

    @Override
    public String getUrl() {
        // A non-null url makes the header act as a link rather than an expandable section.
        return "nx://home";
    }

    @Override
    protected int getHeaderIconRes() {
        return R.drawable.ic_nav_home;
    }
}
