package com.pelnenix.bearing.client.model;

import android.content.res.Resources;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.resource.IThemedResources;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * An entry of the event's menu as the hub defines it: a title, an icon and the url it opens (an nx:// url, a web
 * link, or an app's url). A locked one opens for logged-in users only.
 */
@DatabaseTable(tableName = "launch_items")
public class LaunchItem extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("display_name", String.class);
        map.put("url", String.class);
        map.put("app_url", String.class);
        map.put("icon_name", String.class);
        map.put("asset_url", String.class);
        map.put("asset_path", String.class);
        map.put("launch_type", String.class);
        map.put("is_locked", Boolean.class);
        map.put("sort_index", Integer.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getDisplayName() {
        return getAsString("display_name");
    }

    public String getUrl() {
        return getAsString("url");
    }

    public String getAppUrl() {
        return getAsString("app_url");
    }

    public String getAssetUrl() {
        return getAsString("asset_url");
    }

    public String getAssetPath() {
        return getAsString("asset_path");
    }

    public String getIconName() {
        return getAsString("icon_name");
    }

    /**
     * @return the icon's drawable named by icon_name, themed when the resources are (then its fallback is the plain
     * drawable), null if the item names no known icon
     */
    public ILoadable getLoadable(Resources resources) {
        String iconName = getIconName();
        int id = iconName == null ? 0
                : resources.getIdentifier(iconName, "drawable", ApplicationDelegate.getContext().getPackageName());
        if (id == 0) {
            return null;
        }
        return resources instanceof IThemedResources ? ((IThemedResources) resources).getLoadable(id) : new ResLoadable(id);
    }

    public boolean isLocked() {
        return Boolean.TRUE.equals(getAsBoolean("is_locked"));
    }

    /**
     * @return the item's personalised link (the hub's dynamic link), null if it has none
     */
    public String getDynamicUrl() {
        return getAsString("dynamic_url");
    }

}
