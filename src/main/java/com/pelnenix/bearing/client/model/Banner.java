/*
 * Maps rows of the banners table onto the key-value model inherited from SyncObject, with typed
 * accessors over named columns and Parcelable support for passing banners between Android
 * components. A shared instance is the entry point for loading the banner list, which is read in
 * primary-key order and filtered through group restrictions. getBannerAssetUrl chooses between the
 * tablet and phone image URLs. Equality and hashing depend only on the asset path and asset URL,
 * so two rows for the same asset compare equal.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName = "banners")
public class Banner extends SyncObject implements Parcelable, INavigable {

    /**
     * Carries no row data; getEventBanners is not static, so callers reach it through this shared
     * object.
     */
    private static final Banner INSTANCE = new Banner();

    public Banner(){
        super();
    }

    /**
     * @return the banner that looks up the banners
     */
    public static Banner getInstance() {
        return INSTANCE;
    }

    /**
     * @return the event's banners the user may see
     */
    public List<Banner> getEventBanners() {
        List<Banner> banners = new ArrayList<Banner>();
        // A null criterion selects every banner row, and ordering by pk ascending gives a stable
        // order by primary key.
        for (Banner banner : findByCriteria(Banner.class, null, "pk ASC")) {
            // Keeps only banners GroupRestriction lets the user view; when none pass, the result
            // is an empty list rather than null.
            if (GroupRestriction.isUserAllowedToViewEntity("banners", banner.getOid())) {
                banners.add(banner);
            }
        }
        return banners;
    }

    // Row mapping
    @Override
    @SuppressWarnings("unchecked")
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the superclass columns and appends the banner columns; the LinkedHashMap
        // keeps insertion order, so superclass columns come first.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("entity_table_name", String.class);
        map.put("entity_record_oid", String.class);
        map.put("name", String.class);
        map.put("caption", String.class);
        map.put("asset_url", String.class);
        map.put("asset_path", String.class);
        map.put("asset_tablet_path", String.class);
        map.put("asset_tablet_url", String.class);
        map.put("url", String.class);
        map.put("banner_interval_seconds", Integer.class);
        return map;
    }

    /**
     * Returns a list of the property names (columns) for this model.
     *
     * @return List of String keys
     */
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    /**
     * Returns the data type of the property.
     */
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }


    public String getAssetPath() {
        return getAsString("asset_path");
    }

    public void setAssetPath(String assetPath) {
        put("asset_path", assetPath);
    }

    public String getAssetUrl() {
        return getAsString("asset_url");
    }

    public void setAssetUrl(String assetUrl) {
        put("asset_url", assetUrl);
    }

    public String getUrl() {
        return getAsString("url");
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public String getAssetTabletPath() {
        return getAsString("asset_tablet_path");
    }

    public void setAssetTabletPath(String assetTabletPath) {
        put("asset_tablet_path", assetTabletPath);
    }

    public String getAssetTabletUrl() {
        return getAsString("asset_tablet_url");
    }

    public void setAssetTabletUrl(String assetTabletUrl) {
        put("asset_tablet_url", assetTabletUrl);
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

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getCaption() {
        return getAsString("caption");
    }

    public void setCaption(String caption) {
        put("caption", caption);
    }

    public int getBannerIntervalSeconds(){
        return getAsInteger("banner_interval_seconds");
        
    }

    public void setBannerIntervalSeconds(Integer bannerIntervalSeconds){
        put("banner_interval_seconds", bannerIntervalSeconds);
    }
    
    public String getBannerAssetUrl() {
        String url;
        // A tablet uses its own URL only when that URL is non-empty; a tablet banner with an empty
        // tablet URL falls back to asset_url.
        if(ApplicationDelegate.isTablet() && !TextUtils.isEmpty(getAssetTabletUrl())) {
            url = getAssetTabletUrl();
        } else {
            // Returned as stored, so the result may itself be null or empty.
            url = getAssetUrl();
        }
        return url;
    }

    @Override
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }

        if(!(o instanceof Banner)) {
            return false;
        }

        Banner that = (Banner) o;
        // Nulls are read as empty strings, so a null asset path equals an empty one when the URLs
        // also match; oid, name and all other columns are ignored.
        return safeGetAssetPath().equals( that.safeGetAssetPath() ) &&
                safeGetAssetUrl().equals( that.safeGetAssetUrl() );
    }

    private String safeGetAssetPath(){
        String s = getAssetPath();
        return s==null ? "" : s;
    }

    private String safeGetAssetUrl(){
        String s = getAssetUrl();
        return s==null ? "" : s;
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        // Sums hashes of the two columns equals compares, skipping nulls; an empty string hashes
        // to zero, so null and empty String values add the same amount and stay consistent with
        // equals.
        for(String name : new String[] { "asset_path", "asset_url" }) {
            Object o = get(name);
            if(o != null) {
                hashCode += o.hashCode();
            }
        }
        return hashCode;
    }

    @Override
    public String toString() {
        return getFormattedValues("oid", "name", "url", "asset_path");
    }


    /**
     * Parcelable requires this creator; Android uses it to rebuild single banners and arrays of
     * them from a Parcel.
     */
    public static final Parcelable.Creator<Banner> CREATOR
            = new Parcelable.Creator<Banner>() {
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    public Banner(Parcel in) {
        // Fills the column values through the inherited readFromParcel.
        readFromParcel(in);
    }

    public int describeContents() {
        // Zero signals that the parcelled form carries no file descriptors.
        return 0;
    }
}
