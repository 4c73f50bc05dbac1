/*
 * Builds Contact models in two ways: from an Attendee, by copying its contact fields one by one,
 * or from a server JSON response that wraps the contact under a "contact" key and may carry a
 * share status. Parse failures are logged and the method still returns a Contact instead of
 * throwing.
 */
package com.pelnenix.bearing.client.contactsharing;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class DTOMapper{
    private static final String TAG = DTOMapper.class.getSimpleName();
    public static Contact getContact(Attendee attendee){
        Contact contact = new Contact();

        // The attendee's contact id becomes the contact's oid, which is the same id that
        // sendShareRequest sends and that SendShareAsyncDispatchCallback looks up.
        contact.setOid(attendee.getContactId());
        contact.setFirstName(attendee.getFirstName());
        contact.setLastName(attendee.getLastName());
        contact.setJobTitle(attendee.getJobTitle());
        contact.setOrganizationName(attendee.getOrganizationName());
        contact.setDisplayEmail(attendee.getDisplayEmail());
        contact.setPhoneMobile(attendee.getPhoneMobile());
        contact.setPhoneWork(attendee.getPhoneWork());
        contact.setPhoneOther(attendee.getPhoneOther());
        contact.setPhoneOtherType(attendee.getPhoneOtherType());
        contact.setBio(attendee.getBio());
        contact.setWebsite(attendee.getWebsite());
        contact.setWebsite2(attendee.getWebsite2());
        contact.setCompassUrl(attendee.getCompassUrl());
        contact.setAvatarUrl(attendee.getAvatarUrl());
        contact.setIsPublic(attendee.getIsPublic());
        contact.setAddress(attendee.getAddress());
        contact.setAddress2(attendee.getAddress2());
        contact.setCity(attendee.getCity());
        contact.setZipcode(attendee.getZipcode());
        contact.setCountry(attendee.getCountry());
        contact.setSuffix(attendee.getSuffix());

        return contact;
    }

    public static Contact getContact(JSONObject jsonObject){
        Contact contact = null;
        try {
            // If "contact" is missing or not an object, this empty Contact is the one returned
            // after logging; if only reading the status fails, the parsed contact is returned
            // without a status.
            contact = new Contact();
            JSONObject json = jsonObject.getJSONObject("contact");
            contact = Contact.fromJSON(json);
            // isNull is true both for a missing key and for an explicit JSON null, so either case
            // leaves the status unset.
            if (!json.isNull("status")) {
                // where the share stands (pending, accepted): the lists of contacts go by it
                contact.put("status", json.getString("status"));
            }
        } catch (JSONException e) {
            String errorMessage = String.format("Error getting contact from json!. jsonObject = %s. Error message = %s", jsonObject, e.getLocalizedMessage());
            CCLogger.error(TAG, "getContact", errorMessage, e);
            // Should not be an issue, just created the contact with an empty name then.
        }

        return contact;
    }


}
