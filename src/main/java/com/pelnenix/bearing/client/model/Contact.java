/*
 * Models a row of the contacts table on top of ContactablePerson, adding the display name, request
 * status, shared-or-received direction and source columns, and carries it between Android
 * components as a Parcelable. A contact is built either from the server's JSON through fromJSON or
 * from a scanned MECARD string through fromMecard. The enum setters store each value's name, or
 * null. The social-data hooks point at the contact's own oid in the contacts table.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * A contact of the user: shared with (or received from) another attendee, or scanned from a badge (source "scan").
 */
@DatabaseTable(tableName = "contacts")
public class Contact extends ContactablePerson implements Parcelable {

    /** Where a contact request stands. */
    public enum Status {
        pending,
        requested,
        accepted,
        ignored
    }

    /** Whether the user shared their details with the contact, or received the contact's. */
    public enum SharedOrReceived {
        shared,
        received
    }

    public Contact() {
        super();
    }

    public Contact(Parcel in) {
        super(in);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> map = super.propertyNamesAndTypes();
        map.put("display_name", String.class);
        map.put("status", String.class);
        map.put("shared_or_received", String.class);
        map.put("source", String.class);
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

    /**
     * @return the contact the server's contact JSON describes (its public_attributes)
     */
    public static Contact fromJSON(JSONObject json) {
        Contact contact = new Contact();
        // display_name is added separately after the inherited conversion, and only when the key
        // holds a non-null value, so a missing or JSON-null name leaves it unset.
        ContentValues values = jsonToContentValues(json);
        if (json != null && !json.isNull("display_name")) {
            values.put("display_name", json.optString("display_name"));
        }
        contact.initialize(values);
        return contact;
    }

    /**
     * @return the contact of a scanned MECARD ("MECARD:N:Last,First;EMAIL:...;TEL:...;ORG:...;TITLE:...;URL:...;;"),
     * accepted, public (its details are the ones scanned) and marked as scanned; null if it has no name
     */
    public static Contact fromMecard(String mecard) {
        if (mecard == null || !mecard.startsWith("MECARD:")) {
            return null;
        }
        Contact contact = new Contact();
        // Splits on semicolons that are not preceded by a backslash, so an escaped \; stays inside
        // its value; split drops the trailing empty pieces from the closing ;;.
        for (String field : mecard.substring("MECARD:".length()).split("(?<!\\\\);")) {
            int colon = field.indexOf(':');
            // A piece without a colon, or one that starts with a colon and so has no name, is
            // skipped.
            if (colon <= 0) {
                continue;
            }
            String name = field.substring(0, colon);
            // Unescapes \;, \:, \, and \\ to the bare character, so ACME\, Inc becomes ACME, Inc.
            String value = field.substring(colon + 1).replaceAll("\\\\([;:,\\\\])", "$1");
            // Field names other than those tested below are ignored.
            if ("N".equals(name)) {
                // Limit 2 keeps everything after the first comma as the first name: N:Doe,Jane
                // gives last name Doe and first name Jane, while N:Doe sets only the last name.
                String[] parts = value.split(",", 2);
                contact.setLastName(parts[0]);
                if (parts.length > 1) {
                    contact.setFirstName(parts[1]);
                }
            } else if ("EMAIL".equals(name)) {
                contact.setDisplayEmail(value);
            } else if ("TEL".equals(name)) {
                // The first TEL fills the work phone and each later one is written to the mobile
                // phone.
                if (contact.getPhoneWork() == null) {
                    contact.setPhoneWork(value);
                } else {
                    contact.setPhoneMobile(value);
                }
            } else if ("ORG".equals(name)) {
                contact.setOrganizationName(value);
            } else if ("TITLE".equals(name)) {
                contact.setJobTitle(value);
            } else if ("URL".equals(name)) {
                contact.setWebsite(value);
            } else if ("ADR".equals(name)) {
                contact.setAddress(value);
            }
        }
        // A card needs a first or last name, so one with only EMAIL or ORG yields null.
        if (TextUtils.isEmpty(contact.getFirstName()) && TextUtils.isEmpty(contact.getLastName())) {
            return null;
        }
        // The scanned details are the card's own, so the contact is accepted and public at once,
        // with source scan.
        contact.setStatus(Status.accepted);
        contact.setIsPublic(true);
        contact.put("source", "scan");
        return contact;
    }

    public String getDisplayName() {
        return getAsString("display_name");
    }

    public void setDisplayName(String displayName) {
        put("display_name", displayName);
    }

    public void setStatus(Status status) {
        put("status", status != null ? status.name() : null);
    }

    public void setSharedOrReceived(SharedOrReceived sharedOrReceived) {
        put("shared_or_received", sharedOrReceived != null ? sharedOrReceived.name() : null);
    }

    @Override
    public String getSocialDataEntityOid() {
        // Social data for a contact is keyed by its own oid under the contacts table.
        return getOid();
    }

    @Override
    public String getSocialDataEntityTableName() {
        return "contacts";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };
}
