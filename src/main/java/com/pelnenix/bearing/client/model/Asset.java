/*
 * Describes a row of the assets table as a SyncObject whose values are read and written by column
 * name through getAsString, getAsUrl and put, and passes it between Android components as a
 * Parcelable. propertyNamesAndTypes adds the asset's eight columns to the superclass's.
 * propertyNames and propertyType both rebuild that map on every call, so a column added there
 * reaches both. getThumbnailLoadable chooses which stored URL to load for a requested size.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A file (image, document) attached to an entity (entity_table_name, entity_record_oid); asset_type says its role:
 * IMAGE_MAIN, IMAGE_DETAIL, DOCUMENT, IMAGE_USER...
 */
@DatabaseTable(tableName = "assets")
public class Asset extends SyncObject implements Parcelable {

    public Asset() {
        super();
    }

    /**
     * Asset declares no fields of its own, so rebuilding from a parcel is left wholly to the
     * SyncObject constructor.
     */
    public Asset(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The superclass's columns come first, and the map keeps insertion order, so the asset's
        // columns follow them in the order they are put here.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("asset_type", String.class);
        map.put("asset_url", String.class);
        map.put("asset_path", String.class);
        map.put("thumbnail_url", String.class);
        map.put("thumbnail_path", String.class);
        map.put("caption", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Builds the full map afresh on every call, and propertyType does the same for each single
        // lookup.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    public String getAssetType() {
        return getAsString("asset_type");
    }

    public void setAssetType(String assetType) {
        put("asset_type", assetType);
    }

    public String getAssetUrl() {
        return getAsUrl("asset_url");
    }

    public void setAssetUrl(String assetUrl) {
        put("asset_url", assetUrl);
    }

    public String getAssetPath() {
        return getAsString("asset_path");
    }

    public void setAssetPath(String assetPath) {
        put("asset_path", assetPath);
    }

    public String getThumbnailUrl() {
        return getAsUrl("thumbnail_url");
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        put("thumbnail_url", thumbnailUrl);
    }

    public String getThumbnailPath() {
        return getAsString("thumbnail_path");
    }

    public void setThumbnailPath(String thumbnailPath) {
        put("thumbnail_path", thumbnailPath);
    }

    public String getCaption() {
        return getAsString("caption");
    }

    public void setCaption(String caption) {
        put("caption", caption);
    }

    /**
     * @return the thumbnail (the image itself if it has none) to be shown at that size
     */
    public SizedLoadable getThumbnailLoadable(int width, int height) {
        // TextUtils.isEmpty treats null and an empty string alike, so either one falls back to
        // asset_url; getThumbnailUrl is read twice, once to test it and once for the value.
        String url = TextUtils.isEmpty(getThumbnailUrl()) ? getAssetUrl() : getThumbnailUrl();
        return new SizedLoadable(new ListLoadable(url), null, width, height);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR to rebuild assets; createFromParcel hands the parcel to
     * the Parcel constructor, so the parcel must hold what SyncObject reads.
     */
    public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel in) {
            return new Asset(in);
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };
}
