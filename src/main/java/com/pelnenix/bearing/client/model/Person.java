/*
 * Holds one person profile as a synced record in the people table and exposes each stored property
 * through typed accessors. propertyNamesAndTypes extends the superclass map with every person key
 * and its type. The getters and setters read and write the underlying values by those same string
 * keys, so a key must match in both places. getOrganization resolves an organization name and
 * falls back to an Organization lookup. displayName and getInitials format the name parts through
 * FullName, and parcelling defers to the superclass.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.FullName;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName="people")
public class Person extends SyncObject implements Parcelable, IContact, IContactInfo, ISocialData {
    /**
     * Starts from the superclass map so inherited keys come first, then appends the person keys in
     * a fixed order, since LinkedHashMap keeps insertion order. A property with no entry here has
     * no declared type for propertyType to report.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> hash = super.propertyNamesAndTypes();
        hash.put("first_name", String.class);
        hash.put("last_name", String.class);
        hash.put("display_name", String.class);
        hash.put("title", String.class);
        hash.put("bio", String.class);
        hash.put("organization_oid", String.class);
        hash.put("organization_name", String.class);
        hash.put("address", String.class);
        hash.put("address_2", String.class);
        hash.put("city", String.class);
        hash.put("state", String.class);
        hash.put("country", String.class);
        hash.put("zipcode", String.class);
        hash.put("phone_work", String.class);
        hash.put("phone_mobile", String.class);
        hash.put("phone_other", String.class);
        hash.put("phone_other_type", String.class);
        hash.put("email", String.class);
        hash.put("email_2", String.class);
        hash.put("website", String.class);
        hash.put("website_2", String.class);
        hash.put("twitter_url", String.class);
        hash.put("facebook_url", String.class);
        hash.put("linkedin_url", String.class);
        // role_list is the only list-typed property added here and featured the only boolean one;
        // their accessors use getAsList and getAsBoolean to match those types.
        hash.put("role_list", List.class);
        hash.put("featured", Boolean.class);
        return hash;
    }

    /**
     * Rebuilds the whole map on every call, so the key set includes the superclass keys as well as
     * the person keys.
     */
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    /**
     * Returns null for a name the map does not declare; the map is rebuilt for each lookup.
     */
    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getDisplayName() {
        return getAsString("display_name");
    }

    public void setDisplayName(String displayName) {
        put("display_name", displayName);
    }

    public String getFirstName() {
        return getAsString("first_name");
    }

    public void setFirstName(String firstName) {
        put("first_name", firstName);
    }

    public String getLastName() { return getAsString("last_name"); }

    public void setLastName(String lastName) {
        put("last_name", lastName);
    }

    public String getTitle() {
        return getAsString("title");
    }

    public void setTitle(String title) {
        put("title", title);
    }

    public List<String> getRoleList() {
        return getAsList("role_list");
    }

    public void setRoleList(List<String> roleList) {
        put("role_list", roleList);
    }

    public String getBio() {
        return getAsString("bio");
    }

    public void setBio(String bio) {
        put("bio", bio);
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    public void setOrganizationName(String organizationName) {
        put("organization_name", organizationName);
    }

    public String getOrganizationOid() {
        return getAsString("organization_oid");
    }

    public void setOrganizationOid(String organizationOid) {
        put("organization_oid", organizationOid);
    }

    @Override
    public String getAddress() {
        return getAsString("address");
    }

    public void setAddress(String address) {
        put("address", address);
    }

    @Override
    public String getAddress2() {
        return getAsString("address_2");
    }

    public void setAddress2(String address2) {
        put("address_2", address2);
    }

    @Override
    public String getCity() {
        return getAsString("city");
    }

    public void setCity(String city) {
        put("city", city);
    }

    @Override
    public String getState() {
        return getAsString("state");
    }

    public void setState(String state) {
        put("state", state);
    }

    @Override
    public String getCountry() {
        return getAsString("country");
    }

    public void setCountry(String country) {
        put("country", country);
    }

    @Override
    public String getZipcode() {
        return getAsString("zipcode");
    }

    public void setZipcode(String zipcode) {
        put("zipcode", zipcode);
    }

    @Override
    public String getPhoneWork() {
        return getAsString("phone_work");
    }

    public void setPhoneWork(String phoneWork) {
        put("phone_work", phoneWork);
    }

    @Override
    public String getPhoneMobile() {
        return getAsString("phone_mobile");
    }

    public void setPhoneMobile(String phoneMobile) {
        put("phone_mobile", phoneMobile);
    }

    @Override
    public String getPhoneOther() {
        return getAsString("phone_other");
    }

    public void setPhoneOther(String phoneOther) {
        put("phone_other", phoneOther);
    }

    @Override
    public String getPhoneOtherType() {
        return getAsString("phone_other_type");
    }

    public void setPhoneOtherType(String phoneOtherType) {
        put("phone_other_type", phoneOtherType);
    }

    @Override
    public String getEmail() {
        return getAsString("email");
    }

    public void setEmail(String email) {
        put("email", email);
    }

    @Override
    public String getEmail2() {
        return getAsString("email_2");
    }

    public void setEmail2(String email2) {
        put("email_2", email2);
    }

    @Override
    public String getWebsite() {
        return getAsString("website");
    }

    public void setWebsite(String website) {
        put("website", website);
    }

    @Override
    public String getWebsite2() {
        return getAsString("website_2");
    }

    public void setWebsite2(String website2) {
        put("website_2", website2);
    }

    @Override
    public String getTwitterUrl() {
        return getAsString("twitter_url");
    }

    public void setTwitterUrl(String twitterUrl) {
        put("twitter_url", twitterUrl);
    }

    @Override
    public String getFacebookUrl() {
        return getAsString("facebook_url");
    }

    public void setFacebookUrl(String facebookUrl) {
        put("facebook_url", facebookUrl);
    }

    @Override
    public String getLinkedinUrl() {
        return getAsString("linkedin_url");
    }

    /**
     * Matches the tableName on the DatabaseTable annotation, so a person's social data is keyed by
     * the table name people plus the person's oid.
     */
    @Override
    public String getSocialDataEntityTableName() {
        return "people";
    }

    @Override
    public String getSocialDataEntityOid() {
        return getOid();
    }

    public void setLinkedinUrl(String linkedinUrl) {
        put("linkedin_url", linkedinUrl);
    }

    /**
     * Returns a primitive boolean taken from the stored featured value through getAsBoolean, while
     * setFeatured accepts a boxed Boolean.
     */
    public boolean getFeatured() {
        return getAsBoolean("featured");
    }

    public void setFeatured(Boolean featured) {
        put("featured", featured);
    }

    /**
     * Retrieves the organization name for this person; If we have the organization name in the person
     * table we use it, otherwise we try to retrieve it from the organizations table.
     * @return organization name
     */
    public String getOrganization() {

        // The person's own organization_name wins when it is non-empty. Otherwise, if
        // organization_oid is "o1" and an Organization row with that oid exists, that row's name
        // is returned. A missing oid or a missing row falls through to the end.
        String personOrganizationName = getOrganizationName();
        if(!TextUtils.isEmpty(personOrganizationName)) {
            return personOrganizationName;
        }
        else {
            String organizationOid = getOrganizationOid();

            if(!TextUtils.isEmpty(organizationOid)) {
                Organization organization = Organization.findFirstByOid(Organization.class, organizationOid);
                if (organization != null) {
                    return organization.getOrganizationName();
                }
            }
        }
        // Reached only when both the own name and the lookup fail, so this returns the person's
        // empty or null organization_name unchanged.
        return personOrganizationName;
    }

    public String displayName() {
        // FullName combines first, last and display name, and its string form is the name this
        // person is shown by.
        FullName name = new FullName(getFirstName(), getLastName(), getDisplayName());
        return name.toString();
    }

    public String getInitials() {
        // Same inputs as displayName plus a bit-mask argument passed to FullName; the resulting
        // string is returned as the initials.
        FullName name = new FullName(getFirstName(), getLastName(), getDisplayName(), 1<<1 | 1<<3 | 1<<6 | 1<<7);
        return name.toString();
    }
    
    @Override
    public String toString() {
        // some detail about the instance, used for debugging purposes.
        return " oid=" + getOid() + " displayName=" + getDisplayName();
    }
    
    /**
     * Every person reports PUBLIC, whatever its stored fields hold.
     */
    @Override 
    public ProfileVisibility getProfileVisibility() { 
         return ProfileVisibility.PUBLIC;
    }

    // Parcelable
    public static final Parcelable.Creator<Person> CREATOR
            = new Parcelable.Creator<Person>() {
        // Android calls this to rebuild a Person from a parcel; the Parcel constructor hands
        // everything to the superclass.
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        // Returns an array of the requested size with every slot null.
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    /**
     * Creates an empty record whose properties are then filled through the setters.
     */
    public Person() {
    }

    public Person(Parcel parcel) {
        super(parcel);
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    public int describeContents() {
        return 0;
    }
}
