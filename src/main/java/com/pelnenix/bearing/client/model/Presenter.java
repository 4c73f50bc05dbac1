/*
 * Links one person to one activity with a role and a sort order, stored as a synced row in the
 * presenters table. It serves contact details for display by reading them from that related
 * person. buildRelatedItems must run before the contact accessors return anything but null: it
 * loads the Person by person_oid, the Organization by the person's organization oid, and the
 * person's main image asset. The loaded objects and a cached title-and-company string travel in
 * the parcel after the superclass data.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName="presenters")
public class Presenter extends SyncObject implements Parcelable, IContact {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds the presenter keys to the superclass map; sort_order_key is the column
        // getPresentersForActivity orders by.
        LinkedHashMap<String, Class<?>> hash = super.propertyNamesAndTypes();
        hash.put("person_oid", String.class);
        hash.put("activity_oid", String.class);
        hash.put("role", String.class);
        hash.put("sort_order_key", Integer.class);
        return hash;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public String getPersonOid() {
        return getAsString("person_oid");
    }

    public void setPersonOid(String personOid) {
        put("person_oid", personOid);
    }

    public String getSessionOid() {
        return getAsString("activity_oid");
    }

    public void setSessionOid(String sessionOid) {
        put("activity_oid", sessionOid);
    }

    public String getRole() {
        return getAsString("role");
    }

    public void setRole(String role) {
        put("role", role);
    }

    @Override
    public ProfileVisibility getProfileVisibility() {
        return ProfileVisibility.PUBLIC;
    }

    public void setSortOrderKey(Integer sortOrderKey) {
        put("sort_order_key", sortOrderKey);
    }

    // The related Person holds the contact data; the IContact methods below read from it.

    private Person person = null;
    private Organization organization = null;
    private Asset asset = null;
    // used for caching strings
    private String titleAndCompany = null;

    public Presenter() {}

    /**
     * Replaces the cached related objects. organization and asset are assigned only inside their
     * branches, so they keep their earlier values when no person is found or the person has no
     * organization oid.
     */
    public void buildRelatedItems() {
        person = Person.findFirstByOid(Person.class, getPersonOid());
        if (person != null && !TextUtils.isEmpty(person.getOrganizationOid())) {
            organization = Organization.findFirstByOid(Organization.class, person.getOrganizationOid());
        }
        if (person != null) {
            asset = person.imageMainAsset();
        }
        // Clears the cached string so getTitleAndCompany rebuilds it from the newly loaded person
        // and organization.
        titleAndCompany = null; // reset cached string
    }

    /* IContact methods */
    @Override
    public String getAddress() {
        return person != null ? person.getAddress() : null;
    }
    
    @Override
    public String getAddress2() {
        return person != null ? person.getAddress2() : null;
    }

    @Override
    public String getCity() {
        return person != null ? person.getCity() : null;
    }

    @Override
    public String getState() {
        return person != null ? person.getState() : null;
    }


    @Override
    public String getZipcode() {
        return person != null ? person.getZipcode() : null;

    }
    @Override
    public String getCountry() {
        return person != null ? person.getCountry() : null;
    }

    public String getTitleAndCompany() {
        // Returns null while no person is loaded, without caching anything.
        if (person == null) {
            // abort!
            return null;
        }

        // Built once and then reused. Title "Director" with company "Example Org" gives "Director,
        // Example Org", and either one alone gives just that value. With neither, the result is an
        // empty string, which is cached too.
        if (titleAndCompany == null) {
            StringBuilder builder = new StringBuilder();
            String title = getTitle();
            String company = getCompanyName();
            if (!TextUtils.isEmpty(title)) {
                builder.append(title);
            }
            if (!TextUtils.isEmpty(company)) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(company);
            }
            titleAndCompany = builder.toString();

        }
        return titleAndCompany;
    }

    public String getTitle() {
        return person == null ? null : person.getTitle();
    }

    public String getCompanyName() {
        // The Organization record's name comes first and the person's own organization_name is the
        // fallback, the reverse of the order in Person.getOrganization.
        if (organization == null) {
            return person != null ? person.getOrganizationName() : null;
        }
        return organization.getOrganizationName();
    }

    public String getAvatarUrl() {
        // Stays null until buildRelatedItems finds a person whose imageMainAsset is non-null.
        if (asset == null) {
            return null;
        }
        return asset.getAssetUrl();
    }

    public String getDisplayName() {
        return person == null ? null : person.displayName();
    }
    
    public String getInitials() {
        return person == null ? null : person.getInitials();
    }

    /* end of IContact methods */



    public static List<Presenter> getPresentersForActivity(String activityOid) {
        // Sorted ascending by sort_order_key; the related items are not loaded here.
        return SyncObject.findByCriteria(Presenter.class,"activity_oid =?",
                new String[] {activityOid}, "sort_order_key");
    }

    public static List<Presenter> getPresentersForActivityWithRelatedItems(String activityOid) {
        // Each presenter runs its own Person lookup, plus an Organization lookup when that person
        // has an organization oid.
        List<Presenter> presenters = getPresentersForActivity(activityOid);
        for (Presenter presenter : presenters) {
            presenter.buildRelatedItems();
        }
        return presenters;
    }

    // Parcelable
    public static final Parcelable.Creator<Presenter> CREATOR
            = new Parcelable.Creator<Presenter>() {
        public Presenter createFromParcel(Parcel in) {
            return new Presenter(in);
        }

        public Presenter[] newArray(int size) {
            return new Presenter[size];
        }
    };

    public Presenter(Parcel parcel) {
        // Reads fields in exactly the order writeToParcel writes them: superclass data, person,
        // organization, asset, then the cached string. Changing one side without the other shifts
        // every later field.
        super(parcel);
        this.person = parcel.readParcelable(Person.class.getClassLoader());
        this.organization = parcel.readParcelable(Organization.class.getClassLoader());
        this.asset = parcel.readParcelable(Asset.class.getClassLoader());
        this.titleAndCompany = parcel.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Null related objects are written as null markers, so a presenter that was never built
        // unparcels with null related objects.
        dest.writeParcelable(person, 0);
        dest.writeParcelable(organization, 0);
        dest.writeParcelable(asset, 0);
        dest.writeString(titleAndCompany);
    }
}
