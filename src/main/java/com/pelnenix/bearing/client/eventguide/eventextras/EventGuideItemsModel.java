/*
 * Lists the launch items to show in the side menu and turns each into a JSON entry with title,
 * url, icons and the item's oid. findShown reads all launch items by ascending sort_index and
 * keeps those the user may open and see. populateItemsBuilder stores that list so getLaunchItem
 * can look entries up by url later.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.res.Resources;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.navigation.access.AccessHandler;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu's "Event Guide" section: the event's launch items (the hub's menu entries) the user may see.
 */
public class EventGuideItemsModel extends NavigationItemsModel {

    /**
     * The items of the last population. The list is empty until then, so getLaunchItem returns
     * null before it.
     */
    private List<LaunchItem> launchItems = new ArrayList<>();

    public EventGuideItemsModel(Resources resources, Event event) {
        super(resources, event);
    }

    @Override
    public String getSectionTitle() {
        return resources.getString(R.string.side_nav_event_guide_title);
    }

    @Override
    public boolean getExpandedState() {
        return true;
    }

    @Override
    protected Builder populateItemsBuilder() {
        Builder builder = new Builder();
        List<LaunchItem> shown = findShown();
        for (LaunchItem launchItem : shown) {
            JSONObject item = new JSONObject();
            try {
                item.put("title", launchItem.getDisplayName());
                item.put("url", launchItem.getUrl());
                item.put("asset_url", launchItem.getAssetUrl());
                item.put("asset_path", launchItem.getAssetPath());
                item.put("launch_item", launchItem.getOid());
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            builder.addItem(item);
        }
        // Replaced only after every entry was built; if building throws, the previous list stays.
        launchItems = shown;
        return builder;
    }

    /**
     * @return the launch item of an entry's url, null if none
     */
    public LaunchItem getLaunchItem(String url) {
        for (LaunchItem launchItem : launchItems) {
            // TextUtils.equals also matches two nulls, so a null url finds a launch item with no
            // url. With duplicate urls, the first in sort order wins.
            if (TextUtils.equals(url, launchItem.getUrl())) {
                return launchItem;
            }
        }
        return null;
    }

    /**
     * @return the launch items of the selected event the user may see and the app can open, in their order
     */
    public static List<LaunchItem> findShown() {
        List<LaunchItem> shown = new ArrayList<>();
        for (LaunchItem item : LaunchItem.findByCriteria(LaunchItem.class, null, "sort_index ASC")) {
            String url = item.getUrl();
            // An item is kept only if the app can open its url, the url is not flagged off, and
            // the group restrictions allow the user to view it.
            if (AccessHandler.canOpen(ApplicationDelegate.getContext(), url) && !IntentBuilder.isFlaggedOff(url)
                    && GroupRestriction.isUserAllowedToViewEntity("launch_items", item.getOid())) {
                shown.add(item);
            }
        }
        return shown;
    }
}
