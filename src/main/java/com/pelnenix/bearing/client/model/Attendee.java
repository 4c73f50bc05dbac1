/*
 * Attendee record of the "attendees" table, whose fields are key/value properties read and written
 * through getAs* and put inherited from ContactablePerson. An attendee can be built from a Parcel,
 * from ContentValues, or from server JSON along two parse paths, and each parse path fills the
 * sort index from the event's sort order. Two nested enums read event settings: the display order
 * chooses first-last or last-first naming, and the sort order names the fields joined into the
 * sort index. isMostRecent compares generations with the stored copy to decide whether this data
 * is newer.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName="attendees")
public class Attendee extends ContactablePerson implements Parcelable {
    private static final String TAG = Attendee.class.getSimpleName();

    public Attendee() {}

    public Attendee(Parcel p) {
        super(p);
    };

    /**
     * CONSTRUCTOR
     * @param cv requires valid contentValues structure
     */
    public Attendee(ContentValues cv) {
        initialize(cv);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the parent's properties and appends the attendee keys; the LinkedHashMap
        // keeps the parent's entries first, in insertion order.
        LinkedHashMap<String, Class<?>> properties = super.propertyNamesAndTypes();
        properties.put("visible_on_attendee_list", Boolean.class);
        properties.put("sort_index", String.class);
        properties.put("ident", String.class);
        properties.put("contact_id", String.class);
        properties.put("messaging_id", String.class);
        properties.put("generation", String.class);
        properties.put("is_confirmed", String.class);
        properties.put("messaging_activated", String.class);
        return properties;
    }

    /* Field names of this record, taken from propertyNamesAndTypes().
     */
    @Override
    public Set<String> propertyNames() {
        // A new map is built on every call, so these lookups recompute the whole property list.
        return propertyNamesAndTypes().keySet();
    }
    /* Data type of the named field, taken from propertyNamesAndTypes().
     */
    @Override
    public Class<?> propertyType(String propertyName) {
        return propertyNamesAndTypes().get(propertyName);
    }

    public static final String[] COLUMNS = { "oid", "ident", "first_name", "last_name", "suffix", "job_title", "organization_oid", "organization_name", "state", "avatar_url", "updated_at" };

    public boolean isVisibleOnAttendeeList() {
        return getAsBoolean("visible_on_attendee_list");
    }

    public boolean getVisibleOnAttendeeList() {
        return isVisibleOnAttendeeList();
    }

    /** @return the name to show for the attendee, in the event's display order */
    public String getDisplayName() {
        // Only lnfn selects last-first order; fnln, and the fnln default for an unset setting,
        // give first-last.
        return getUserFriendlyReadableName(AttendeeDisplayOrder.get() == AttendeeDisplayOrder.lnfn
                ? FullName.DISPLAY_ORDER_LAST_FIRST : FullName.DISPLAY_ORDER_FIRST_LAST);
    }

    public void setVisibleOnAttendeeList(boolean visibleOnAttendeeList) {
        put("visible_on_attendee_list", visibleOnAttendeeList);
    }

    public String getSortIndex() {
        return getAsString("sort_index");
    }

    public void setSortIndex(String sortIndex) {
        put("sort_index", sortIndex);
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public void setIdent(String ident) {
        put("ident", ident);
    }

    public String getContactId() {
        return getAsString("contact_id");
    }

    public void setContactId(String contactId) {
        put("contact_id", contactId);
    }

    public String getMessagingId() {
        return getAsString("messaging_id");
    }

    public void setMessagingId(String messagingId) {
        put("messaging_id", messagingId);
    }

    /**
     * Generation of this attendee's data; compared in isMostRecent() against the stored copy.
     * @return generation
     */
    public int getGeneration() {
        return getAsInteger("generation");
    }

    public void setGeneration(int generation) {
        put("generation", generation);
    }

    public boolean isConfirmed() {
        return getAsBoolean("is_confirmed");
    }

    public void setIsConfirmed(boolean isConfirmed){
        put("is_confirmed", isConfirmed);
    }

    public boolean getMessagingActivated() {
        return getAsBoolean("messaging_activated");
    }

    public void setMessagingActivated(boolean messagingActivated){
        put("messaging_activated", messagingActivated);
    }

    public String getSortKey() {
        return getAsString("sort_key");
    }

    public void setSortKey(String sortKey) {
        put("sort_key", sortKey);
    }

    @Override
    public String getSocialDataEntityOid() {
        return getOid();
    }

    @Override
    public String getSocialDataEntityTableName() {
        return "attendees";
    }

    public boolean isMostRecent() {
        // Looks up the stored copy with the same oid in the database.
        Attendee cachedAttendee = findFirstByOid(Attendee.class, getOid());

        // if not in the database then this Attendee is from the latest generation
        if (cachedAttendee == null) {
            return true;
        }

        try {
            // Only a strictly higher generation counts as newer: stored 3 and this 4 gives true,
            // both 4 gives false.
            return cachedAttendee.getGeneration() < this.getGeneration();
        } catch (NullPointerException e) {
            // A NullPointerException while reading either generation is also treated as this
            // attendee being newer.
            return true;
        }
    }

    @Override
    public String toString() {
        return " oid=" + getOid() + " firstName=" + getFirstName() + " lastName=" + getLastName() ;
    }

    // ================================= PARCELABLE IMPLEMENTATION

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Required by Parcelable; each attendee is rebuilt through the Parcel constructor.
     */
    public static final Parcelable.Creator<Attendee> CREATOR = new Parcelable.Creator<Attendee>() {
        @Override
        public Attendee createFromParcel(Parcel p) {
            return new Attendee(p);
        }

        @Override
        public Attendee[] newArray(int size) {
            return new Attendee[size];
        }
    };

    /**
     * Fills the caller's ContentValues and Attendee instead of creating them, and returns the same
     * attendee. JSONObject.NULL.equals is true for a Java null too, so both null forms return
     * null. The opt* getters give "", 0 or false for missing keys, so no field is left unset. The
     * JSON key "visible" is stored under visible_on_attendee_list.
     */
    public static Attendee parseAttendee(JSONObject jsonAttendee, Attendee attendee, ContentValues attributes) {
        if (JSONObject.NULL.equals(jsonAttendee))
            return null;

        attributes.put("contact_id", jsonAttendee.optString("contact_id"));
        attributes.put("generation", jsonAttendee.optInt("generation"));
        attributes.put("ident", jsonAttendee.optString("ident"));
        attributes.put("is_confirmed", jsonAttendee.optBoolean("is_confirmed"));
        attributes.put("is_public", jsonAttendee.optBoolean("is_public"));
        attributes.put("messaging_activated", jsonAttendee.optBoolean("messaging_activated"));
        attributes.put("messaging_id", jsonAttendee.optString("messaging_id"));
        attributes.put("oid", jsonAttendee.optString("oid"));
        attributes.put("visible_on_attendee_list", jsonAttendee.optBoolean("visible"));
        attributes.put("sort_key",jsonAttendee.optString("sort_key"));

        // A missing profile makes optJSONObject return null, which is handed on as is.
        JSONObject profile = jsonAttendee.optJSONObject("profile");

        // Set inherited attributes
        savePublicAttributesContentValues(attributes, profile);

        attendee.setContentValues(attributes);
        // The sort index is computed after the values are set, because it reads the fields named
        // by the current sort order.
        attendee.generateSortIndex(AttendeeSortOrder.get());

        return attendee;
    }

    /*
     * parse from an inner json object with attendee as the key
     */
    public static Attendee parseAttendee(JSONObject jsonObject, AttendeeSortOrder attendeeSortOrder) throws JSONException {
        JSONObject jsonAttendee;
        // Accepts either a wrapper object {"attendee": {...}} or the attendee object itself.
        if (jsonObject.has("attendee"))
            jsonAttendee = jsonObject.getJSONObject("attendee");
        else
            jsonAttendee = jsonObject;

        // fromJSON returns null for a missing ident, so the sort index is only generated for a
        // built attendee.
        Attendee attendee = fromJSON(jsonAttendee);
        
        if (attendee != null) {
            attendee.generateSortIndex(attendeeSortOrder);
        }

        return attendee;
    }

    /**
     * Builds an Attendee from its JSON; returns null when the JSON is null or has no ident.
     */
    public static Attendee fromJSON(JSONObject attendeeJSON) {
        // Rejects both a Java null and the JSON null sentinel.
        if (attendeeJSON == null || JSONObject.NULL.equals(attendeeJSON))
            return null;

        ContentValues values = jsonToContentValues(attendeeJSON);
        
        // getBoolean throws when the key is missing or not a boolean, so a missing visibility
        // defaults to visible (true).
        try {
            values.put("visible_on_attendee_list", Boolean.valueOf(attendeeJSON.getBoolean("visible_on_attendee_list")));
        } catch (JSONException e1) {
            values.put("visible_on_attendee_list", Boolean.valueOf(true));
        }
        
        try {
            // A missing or non-boolean is_confirmed defaults to false.
            values.put("is_confirmed", Boolean.valueOf(attendeeJSON.getBoolean("is_confirmed")));
        } catch (JSONException e1) {
            values.put("is_confirmed", Boolean.valueOf(false));
        }
        
        // if there is no ident then this Attendee is invalid
        try {
            // getString throws when ident is missing, and that makes the whole attendee null.
            values.put("ident", attendeeJSON.getString("ident"));
        } catch (JSONException e) {
            CCLogger.error(TAG, "fromJSON: ", "an attendee without an ident is invalid.");
            return null;
        }

        // Create the new attendee
        Attendee attendee = new Attendee(values);

        return attendee;
    }
    
    public String generateSortIndex(AttendeeSortOrder attendeeSortOrder) {
        StringBuilder index = new StringBuilder();

        String primarySortField = getAsString(attendeeSortOrder.getPrimarySort());
        String secondarySortField = getAsString(attendeeSortOrder.getSecondarySort());
        String tertiarySortField = getAsString(attendeeSortOrder.getTertiarySort());

        // An empty primary field is replaced by the mark, so the index never starts with the
        // secondary field.
        index.append(TextUtils.isEmpty(primarySortField) ? "\u200E" : primarySortField); // \u200E = ltr
        if (!TextUtils.isEmpty(secondarySortField)) {
            index.append(" ");
            index.append(secondarySortField);
        }

        if (!TextUtils.isEmpty(tertiarySortField)) {
            index.append(" ");
            index.append(tertiarySortField);
        }

        setSortIndex(index.toString());

        return index.toString();
    }
    
    /*
     * This is the method that you want to hit to show the 'user friendly' name of an attendee.
     */
    public String getUserFriendlyReadableName(int displayOrder) {
        // A visible attendee gets a full name built without a middle name in the given order. A
        // hidden one with an oid gets the "hidden" string, and one with no oid gets the
        // "unavailable" string.
        if (isVisibleOnAttendeeList()) {
            return new FullName(getFirstName(), getLastName(), null, getSuffix(), displayOrder).toString();
        } else if (!TextUtils.isEmpty(getOid())) {
            return ApplicationDelegate.getContext().getString(R.string.attendee_name_hidden);
        } else {
            return ApplicationDelegate.getContext().getString(R.string.attendee_name_unavailable);
        }
    };

    // ================================= CLASS DELEGATES

    public enum AttendeeDisplayOrder {
        fnln("fnln"),
        lnfn("lnfn");

        private static final String TAG = "Attendee$AttendeeDisplayOrder";

        private String value;

        AttendeeDisplayOrder(String value) {
            this.value = value;
        }

        /**
         * The setting must match a constant name exactly ("fnln" or "lnfn"); valueOf throws
         * IllegalArgumentException for any other non-empty value.
         */
        public static AttendeeDisplayOrder get() {
            String name = EventSetting.settingValueForName("attendeeDisplay");
            if (!TextUtils.isEmpty(name)) {
                return AttendeeDisplayOrder.valueOf(name);
            }

            return fnln;
        }
    }

    public enum AttendeeSortOrder {
        /**
         * The three-argument constants leave tertiarySort null; STATE and COMPANY add a third
         * field.
         */
        LNAME("lname", "last_name", "first_name"),
        FNAME("fname", "first_name", "last_name"),
        STATE("state", "state", "last_name", "first_name"),
        COMPANY("company", "organization_name", "last_name", "first_name");

        private String value;
        private String primarySort;
        private String secondarySort;
        private String tertiarySort;

        private static boolean allowHasChanged = false;
        private static AtomicBoolean hasChanged = new AtomicBoolean(false);

        AttendeeSortOrder(String value, String primarySort, String secondarySort) {
            this.value = value;
            this.primarySort = primarySort;
            this.secondarySort = secondarySort;
        }

        AttendeeSortOrder(String value, String primarySort, String secondarySort, String tertiarySort) {
            this.value = value;
            this.primarySort = primarySort;
            this.secondarySort = secondarySort;
            this.tertiarySort = tertiarySort;
        }

        public String getPrimarySort() {
            return this.primarySort;
        }

        public String getSecondarySort() {
            return this.secondarySort;
        }

        public String getTertiarySort() {
            return this.tertiarySort;
        }

        public static AttendeeSortOrder get() {
            String name = EventSetting.settingValueForName("attendeeOrder");
            if (!TextUtils.isEmpty(name)) {
                // The setting is upper-cased first, so "lname" maps to LNAME; an empty or missing
                // setting gives FNAME, and an unknown name makes valueOf throw.
                return AttendeeSortOrder.valueOf(name.toUpperCase());
            }

            return FNAME;
        }
        
        /**
         * Compares the last used sort method with the current attendeeOrder setting. Both null
         * gives false, a null last method gives true, and otherwise any difference gives true, for
         * example "lname" against "fname". Each call also sets allowHasChanged to false and stores
         * the result in the shared flag before returning it.
         */
        public static boolean hasChanged() {
            AttendeeSortOrder.allowHasChanged(false);  
            String lastAttSortMethod = EventSetting.settingValueForName("last_attendee_sort_method");
            String currentAttSortMethod  = EventSetting.settingValueForName("attendeeOrder");
            
            if (lastAttSortMethod == null && currentAttSortMethod == null) {
                AttendeeSortOrder.hasChanged.set(false);
            } else {
                AttendeeSortOrder.hasChanged.set(
                        lastAttSortMethod == null ||
                        !lastAttSortMethod.equals(currentAttSortMethod)
                        );
            }
            return AttendeeSortOrder.hasChanged.get();
        }
        
        public static void allowHasChanged (boolean allow) {
            AttendeeSortOrder.allowHasChanged = allow;
        }
    }

}
