package com.pelnenix.bearing.widget;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.DrawerNavigationHelper;

/**
 * Handles the selection of an entry of the side menu: opens its url and closes the menu.
 */
public class MenuItemSelectionHandler {

    /** What the activity showing the side menu does for it. */
    public interface MenuItemSelectionActions extends DrawerNavigationHelper.NavigationDrawerCallbacks {
        /** Leaves the event for the event directory. */
        void backToAllEvents();
    }

    private final FragmentActivity activity;

    public MenuItemSelectionHandler(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the url of a selected menu entry (through the access rules), then closes the menu.
     *
     * @return whether the url was opened
     */
    public boolean onItemSelected(String url, LaunchItem launchItem) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        boolean opened = DrawerNavigationHelper.open(url, activity, launchItem);
        if (activity instanceof DrawerNavigationHelper.NavigationDrawerCallbacks) {
            ((DrawerNavigationHelper.NavigationDrawerCallbacks) activity).closeDrawer();
        }
        return opened;
    }
}
