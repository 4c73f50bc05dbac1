package com.pelnenix.bearing.client.eventguide.contacts.export;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.util.CCLogger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Helper class for adding contacts to the device using the Contacts Content Provider.
 */
public class ContactContentProviderBuilder {

    /**
     * Generates the content operation for adding a contact to the selected account
     * @param acct the selected account
     * @param contact the contact
     * @param groupId the group id of the contact
     */
    ArrayList<ContentProviderOperation> generateContentProviderContactOperation(final Account acct, final Contact contact, long groupId) {
        //The insert is done using a raw contact.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        //All operations need to refer back to the specified rawContactEntity in the insertOperation that we just added.
        int refBackIndex = ops.size();
        //If the account type is the phone account pass in null for the name and type for a phone contact.
        if (isPhone(acct)) {
            //If you leave the account name and type null, then the contact is not associated
            //with the remote provider (local contact).
            ops.add(buildAccount(null));
        }
        else {
            ops.add(buildAccount(acct));
        }

        //Firstname/Lastname should be together
        ContentProviderOperation opFullName = buildFullName(refBackIndex, contact.getFirstName(), contact.getLastName());
        // refBackIndex is 0 here because the raw contact insert is the only operation so far.
        // Every data row below takes its raw contact id from the result at that index, so the
        // account insert must stay first in the list.
        if (opFullName != null) {
            ops.add(opFullName);
        }

        //Add group info
        ContentProviderOperation opGroup = buildGroup(refBackIndex, groupId);
        if (opGroup != null) {
            ops.add(opGroup);
        }

        //Add nickname operation from the display name
        ops.add(buildNickname(refBackIndex, contact.getDisplayName()));
        //Add Job title/Organization
        ContentProviderOperation opJobTitle = buildOrganization(refBackIndex, contact.getOrganizationName(), contact.getJobTitle());
        if (opJobTitle != null) {
            ops.add(opJobTitle);
        }

        //Add phone mobile operation
        ContentProviderOperation mobilePhoneOp = buildPhoneNumberOperation(refBackIndex, contact.getPhoneMobile(), ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        if (mobilePhoneOp != null) {
            ops.add(mobilePhoneOp);
        }
        //Add phone work operation
        ContentProviderOperation workPhoneOp = buildPhoneNumberOperation(refBackIndex, contact.getPhoneWork(), ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
        if (workPhoneOp != null) {
            ops.add(workPhoneOp);
        }
        //Add other phone operations
        ContentProviderOperation otherPhoneOp = buildPhoneNumberOperation(refBackIndex, contact.getPhoneOther(), ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM, contact.getPhoneOtherType());
        if (otherPhoneOp != null) {
            ops.add(otherPhoneOp);
        }
        //Add email
        ops.add(buildDisplayEmail(refBackIndex, contact.getDisplayEmail()));

        //Build our address operation
        StringBuilder addressBuilder = new StringBuilder();
        // An address row is always added, even when every part is null. With "12 Main St" and
        // "Suite 4" the street is "12 Main St Suite 4". With only the first line it is "12 Main St
        // " with a trailing space. With neither it is an empty string.
        if (contact.getAddress() != null) {
            addressBuilder.append(contact.getAddress()).append(" ");
        }
        if (contact.getAddress2() != null) {
            addressBuilder.append(contact.getAddress2());
        }
        ops.add(buildAddress(refBackIndex, addressBuilder.toString(), contact.getCity(), contact.getState(), contact.getZipcode(), contact.getCountry()));

        //Add bio/note if there
        if (!TextUtils.isEmpty(contact.getBio())) {
            // Each optional row below is added only when its text is non-empty. Both websites
            // become separate work-type website rows.
            ops.add(buildNote(refBackIndex, contact.getBio()));
        }
        //Add website if there
        if (!TextUtils.isEmpty(contact.getWebsite())) {
            ops.add(buildWebsite(refBackIndex, contact.getWebsite()));
        }
        //Add website 2 if there
        if (!TextUtils.isEmpty(contact.getWebsite2())) {
            ops.add(buildWebsite(refBackIndex, contact.getWebsite2()));
        }
        //Add twitter if there
        if (!TextUtils.isEmpty(contact.getTwitterUrl())) {
            // Social links are stored as website rows, and the label string from resources tells
            // them apart.
            Context context = ApplicationDelegate.getContext();
            ops.add(buildSocialLink(refBackIndex, contact.getTwitterUrl(), context.getResources().getString(R.string.universal_twitter)));
        }
        //Add facebook if there
        if (!TextUtils.isEmpty(contact.getFacebookUrl())) {
            Context context = ApplicationDelegate.getContext();
            ops.add(buildSocialLink(refBackIndex, contact.getFacebookUrl(), context.getResources().getString(R.string.cc_facebook)));
        }
        //Add linkedin if there
        if (!TextUtils.isEmpty(contact.getLinkedinUrl())) {
            Context context = ApplicationDelegate.getContext();
            ops.add(buildSocialLink(refBackIndex, contact.getLinkedinUrl(), context.getResources().getString(R.string.cc_linkedin)));
        }

        //Add an avatar if it exists for contact
        Bitmap bitmap = ImageLoader.loadImageSync(contact.getAvatarUrl());
        // A null bitmap adds no photo row. A failed compression also adds none, because
        // buildThumbnailOperation then returns null.
        if (bitmap != null) {
            ContentProviderOperation op = buildThumbnailOperation(refBackIndex, bitmap);
            if (op != null) {
                ops.add(op);
            }
        }

        // Nothing is applied here. The list holds the raw contact insert at index 0, followed by
        // data rows that all refer back to it.
        return ops;
    }

    /**
     * Content provider insert operation for adding the event group to the contact
     */
    private ContentProviderOperation buildGroup(int refBackIndex, long groupId) {
        // The membership row is added only while an event is selected. groupId itself is not
        // checked. DATA1 of a group membership row is the group row id.
        if (Event.getSelectedEvent() == null) {
            return null;
        }

        //Create the group membership entry
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, refBackIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.RawContacts.Data.DATA1, groupId)
                .build();
    }

    /**
     * Content provider insert operation for adding the website of the contact
     * with the category being set to work
     */
    private ContentProviderOperation buildWebsite(int refBackIndex, String website) {
        // Always typed as a work website. No label is set.
        return ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, refBackIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Website.DATA1, website)
                .withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK)
                .build();
    }

    /**
     * Content provider insert operation for adding the social link of the contact
     * E.g. Twitter, Facebook, Linkedin
     */
    private ContentProviderOperation buildSocialLink(int refBackIndex, String socialLink, String linkLabel) {
        // TYPE_CUSTOM needs a LABEL so the contacts app has a name to show, such as the network's
        // name passed in.
        return ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, refBackIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Website.DATA1, socialLink)
                .withValue(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM)
                .withValue(ContactsContract.CommonDataKinds.Website.LABEL, linkLabel)
                .build();
    }

    /**
     * Content provider insert operation for adding the bio/note of the contact
     */
    private ContentProviderOperation buildNote(int refBackIndex, String bio) {
        return ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, refBackIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Note.DATA1, bio)
                .build();
    }

    /**
     * Returns true if the selected account type is the phone account type
     */
    private boolean isPhone(final Account acct) {
        // This is an exact, case-sensitive match on the account type. acct must not be null.
        return "phone".equals(acct.type);
    }

    /**
     * Content provider insert operation for adding the contact address
     */
    private ContentProviderOperation buildAddress(int refBackIndex, String address, String city, String state, String zip, String country) {
        // Every part may be null and is written as given. The MIMETYPE value is the same each time
        // it is set.
        return ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, refBackIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, address)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, city)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, state)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, zip)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, country)
                .build();
    }

    /**
     * Content provider insert operation for adding the display email
     */
    private ContentProviderOperation buildDisplayEmail(int refBackIndex, String email) {
        return ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, refBackIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.DATA1, email)
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                .build();
    }

    /**
     * Gets the content provider operation for inserting the account
     */
    private ContentProviderOperation buildAccount(Account acct) {
        // A null account leaves the name and type null, which makes a local contact not tied to
        // any sync account.
        if (acct == null) {
            //If we are dealing with a phone account set the name and type to null
            //Set this on the insert operation. insert a raw contact. set account name/type to null.
            return ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null).build();
        }
        //Insert a raw contact and set the account name/account type
        return ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, acct.name)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, acct.type).build();
    }

    /**
     * Adds the organization/jobtitle to the contact.
     */
    private ContentProviderOperation buildOrganization(int refBackIndex, String organizationName, String jobTitle) {
        // The row is skipped only when both values are empty. Otherwise only the non-empty columns
        // are set.
        if (TextUtils.isEmpty(organizationName) && TextUtils.isEmpty(jobTitle)) {
            return null;
        }
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, refBackIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        if (!TextUtils.isEmpty(organizationName)) {
            builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, organizationName);
        }
        if (!TextUtils.isEmpty(jobTitle)) {
            builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, jobTitle);
        }

        return builder.build();
    }

    /**
     * Content provider operation for adding the contact nickname
     */
    private ContentProviderOperation buildNickname(int refBackIndex, String displayName) {
        // This row is always built, even with an empty display name. In that case it has no NAME
        // value.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, refBackIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        if (!TextUtils.isEmpty(displayName)) {
            builder.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, displayName);
        }

        return builder.build();
    }

    /**
     * Content provider operation for adding the first name and last name to the contact.
     * These two values should ideally happen at the same time.
     */
    private ContentProviderOperation buildFullName(int refBackIndex, String firstName, String lastName) {

        // The row is skipped when both names are empty. Otherwise only the non-empty parts are
        // set, so a last name alone still yields a row.
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            return null;
        }

        //Add the firstname and last name together
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, refBackIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        if (!TextUtils.isEmpty(firstName)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName);
        }

        return builder.build();
    }

    /**
     * Adds a phone number to the content provider
     */
    private ContentProviderOperation buildPhoneNumberOperation(int refBackIndex, String phoneNumber, int phoneType) {
        // An empty or null number returns null, and the caller then adds nothing.
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        //Create the phone number entry
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, refBackIndex);

        builder.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType);

        return builder.build();
    }

    /**
     * Builds a phone number operation to add to the content provider
     * This phone number has a type of 'Custom'
     * @param customPhoneTypeLabel Needed if phoneType is of type CUSTOM
     */
    private ContentProviderOperation buildPhoneNumberOperation(int refBackIndex, String phoneNumber, int phoneType, String customPhoneTypeLabel) {
        // Same as the other overload, plus an optional label. With TYPE_CUSTOM and an empty label,
        // the row has no label.
        if (TextUtils.isEmpty(phoneNumber)) {
            return null;
        }
        //Create the phone number entry
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, refBackIndex);

        builder.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, phoneType);

        if (!TextUtils.isEmpty(customPhoneTypeLabel)) {
            // Organization.LABEL and Phone.LABEL are the same shared data column, so the label
            // lands on this phone row.
            builder.withValue(ContactsContract.CommonDataKinds.Organization.LABEL, customPhoneTypeLabel);
        }

        return builder.build();
    }

    /**
     * Content provider operation for adding a thumbnail/avatar for the contact
     */
    private ContentProviderOperation buildThumbnailOperation(final int refBackIndex, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        final ByteArrayOutputStream stream;
        try {
            stream = new ByteArrayOutputStream();
            // JPEG at quality 100. Any exception during compression drops the photo instead of
            // failing the whole contact.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        } catch (Exception ex) {
            CCLogger.error("Error loading bitmap");
            return null;
        }

        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, refBackIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, stream.toByteArray()).build();
    }
}
