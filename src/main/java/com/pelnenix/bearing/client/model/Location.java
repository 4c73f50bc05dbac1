/*
 * Stores a place of the event as a row of the "locations" table, with its map, coordinates, social
 * links and contact details as typed columns. Every getter reads its column through SyncObject's
 * typed accessors by the key declared in propertyNamesAndTypes, so renaming a column means
 * changing both places. The class serves as an IContactInfo, and its visibility is fixed as
 * public.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A place of the event, on one of its maps.
 */
@DatabaseTable(tableName = "locations")
public class Location extends SyncObject implements IContactInfo {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The parent's columns come first, and since LinkedHashMap keeps insertion order, these
        // follow in the order written here.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("name", String.class);
        map.put("location_description", String.class);
        map.put("map_oid", String.class);
        // latitude and longitude are the geographic position. x and y are stored as columns, but
        // none of this class's getters read them.
        map.put("latitude", Double.class);
        map.put("longitude", Double.class);
        map.put("x", Double.class);
        map.put("y", Double.class);
        map.put("twitter_url", String.class);
        map.put("facebook_url", String.class);
        map.put("linkedin_url", String.class);
        map.put("address", String.class);
        map.put("address_2", String.class);
        map.put("city", String.class);
        map.put("state", String.class);
        map.put("zipcode", String.class);
        map.put("country", String.class);
        map.put("email", String.class);
        map.put("email_2", String.class);
        map.put("phone_work", String.class);
        map.put("phone_mobile", String.class);
        map.put("phone_other", String.class);
        map.put("phone_other_type", String.class);
        map.put("website", String.class);
        map.put("website_2", String.class);
        return map;
    }

    /**
     * Each call rebuilds the whole map, so the names always match propertyNamesAndTypes.
     */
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

    /**
     * Returns the same value as getName, under a second name.
     */
    public String name() {
        return getName();
    }

    public String getLocationDescription() {
        return getAsString("location_description");
    }

    public String getMapOid() {
        return getAsString("map_oid");
    }

    public Double getLatitude() {
        return getAsDouble("latitude");
    }

    public Double getLongitude() {
        return getAsDouble("longitude");
    }

    public String getTwitterUrl() {
        return getAsString("twitter_url");
    }

    public String getFacebookUrl() {
        return getAsString("facebook_url");
    }

    public String getLinkedinUrl() {
        return getAsString("linkedin_url");
    }

    /**
     * The address and contact getters below implement the contact interfaces, each returning its
     * column as stored, or null when unset.
     */
    @Override
    public String getAddress() {
        return getAsString("address");
    }

    @Override
    public String getAddress2() {
        return getAsString("address_2");
    }

    @Override
    public String getCity() {
        return getAsString("city");
    }

    @Override
    public String getState() {
        return getAsString("state");
    }

    @Override
    public String getZipcode() {
        return getAsString("zipcode");
    }

    @Override
    public String getCountry() {
        return getAsString("country");
    }

    @Override
    public String getEmail() {
        return getAsString("email");
    }

    @Override
    public String getEmail2() {
        return getAsString("email_2");
    }

    @Override
    public String getPhoneWork() {
        return getAsString("phone_work");
    }

    @Override
    public String getPhoneMobile() {
        return getAsString("phone_mobile");
    }

    @Override
    public String getPhoneOther() {
        return getAsString("phone_other");
    }

    @Override
    public String getPhoneOtherType() {
        return getAsString("phone_other_type");
    }

    @Override
    public String getWebsite() {
        return getAsString("website");
    }

    @Override
    public String getWebsite2() {
        return getAsString("website_2");
    }

    /**
     * No column is consulted: every location reports PUBLIC, whatever its data.
     */
    @Override
    public ProfileVisibility getProfileVisibility() {
        return ProfileVisibility.PUBLIC;
    }

}
