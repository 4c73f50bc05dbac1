/*
 * Models one row of the "organizations" table as a keyed property record. propertyNamesAndTypes
 * adds the organization's profile, sponsorship, social and contact columns to the inherited
 * schema, and each getter reads one of those keys back through the inherited typed accessors. The
 * overriding contact getters satisfy IContactInfo, so code that only needs contact details can
 * take an Organization. Parcel support passes construction to the inherited Parcel constructor,
 * and writing is also inherited, so the parcel layout is whatever SyncObject defines.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * An organization of the event: exhibitor, sponsor (is_sponsor) or company of people.
 */
@DatabaseTable(tableName = "organizations")
public class Organization extends SyncObject implements IContactInfo, Parcelable {

    public Organization() {
        super();
    }

    public Organization(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the superclass map so the inherited columns come first; LinkedHashMap keeps
        // insertion order, so the columns added here follow in the order written.
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("organization_name", String.class);
        map.put("org_description", String.class);
        map.put("location_oid", String.class);
        map.put("location_name", String.class);
        map.put("is_sponsor", Boolean.class);
        map.put("featured", Boolean.class);
        map.put("sponsorship_level_oid", String.class);
        map.put("lead_retrieval_survey_oid", String.class);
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
        map.put("sort_index", String.class);
        return map;
    }

    @Override
    public Set<String> propertyNames() {
        // Calls propertyNamesAndTypes on each call and returns its key set, so the names come in
        // the same schema order.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        // Returns null for a name that is not a column, because LinkedHashMap.get yields null for
        // an absent key.
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    public String getOrgDescription() {
        return getAsString("org_description");
    }

    public String getLocationOid() {
        return getAsString("location_oid");
    }

    public String getLocationName() {
        return getAsString("location_name");
    }

    public boolean getIsSponsor() {
        return getAsBoolean("is_sponsor");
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

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors, so no content flags are reported.
        return 0;
    }

    /**
     * Android uses this static field to unparcel the type; it rebuilds through the Parcel
     * constructor, which defers entirely to SyncObject.
     */
    public static final Parcelable.Creator<Organization> CREATOR = new Parcelable.Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel in) {
            return new Organization(in);
        }

        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };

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
     * Reads no stored property: every organization reports PUBLIC, whatever its columns hold.
     */
    @Override
    public ProfileVisibility getProfileVisibility() {
        return ProfileVisibility.PUBLIC;
    }

}
