package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.StringUtility;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map of the event: a geographic one, or an image whose tiles come in a zip (tile_package_url). The image size
 * and tile size are in its "settings" JSON (width, height, tile_size).
 */
@DatabaseTable(tableName = "maps")
public class Map extends SyncObject implements Parcelable {

    public enum MapType {
        GEO,
        IMAGE
    }

    private static final int DEFAULT_TILE_SIZE = 256;

    public Map() {
    }

    public Map(Parcel in) {
        super(in);
    }

    /**
     * @return the kind of the map as the metrics name it: "Geo Map" or "Image Map"
     */
    public static String getMapTypeStringForMetrics(Map map) {
        return map != null && map.getType() == MapType.IMAGE ? "Image Map" : "Geo Map";
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("map_type", String.class);
        map.put("tile_package_url", String.class);
        map.put("settings", String.class);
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

    public String getName() {
        return getAsString("name");
    }

    public String getMapType() {
        return getAsString("map_type");
    }

    /**
     * @return the map's type, GEO unless it is an image map
     */
    public MapType getType() {
        String type = getMapType();
        return type != null && MapType.IMAGE.name().equals(type.toUpperCase(Locale.US)) ? MapType.IMAGE : MapType.GEO;
    }

    public String getTilePackageUrl() {
        return getAsString("tile_package_url");
    }

    /**
     * @return the name of the folder of the current tiles: the time (millis) the map was last updated
     */
    public String getTileFolderName() {
        Date updatedAt = getUpdatedAt();
        return String.valueOf(updatedAt != null ? updatedAt.getTime() : 0L);
    }

    /**
     * @return the folder of all tile folders of the map
     */
    public String getParentDirForMap(String eventOid) {
        if (eventOid == null || getOid() == null) {
            return null;
        }
        return StringUtility.stringByAddingPathComponent(FileManager.getEventAssetAbsolutePath(eventOid), "map_tiles/" + getOid());
    }

    /**
     * @return the folder of the map's current tiles
     */
    public String getFullTileBaseDir(String eventOid) {
        String parent = getParentDirForMap(eventOid);
        return parent == null ? null : StringUtility.stringByAddingPathComponent(parent, getTileFolderName());
    }

    public int widthSetting() {
        return setting("width", 0);
    }

    public int heightSetting() {
        return setting("height", 0);
    }

    public int getWidth() {
        return widthSetting();
    }

    public int getHeight() {
        return heightSetting();
    }

    public int tileSizeSetting() {
        return setting("tile_size", DEFAULT_TILE_SIZE);
    }

    private int setting(String name, int defaultValue) {
        String settings = getAsString("settings");
        if (settings == null) {
            return defaultValue;
        }
        try {
            return new JSONObject(settings).optInt(name, defaultValue);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Map> CREATOR = new Parcelable.Creator<Map>() {
        @Override
        public Map createFromParcel(Parcel in) {
            return new Map(in);
        }

        @Override
        public Map[] newArray(int size) {
            return new Map[size];
        }
    };
}
