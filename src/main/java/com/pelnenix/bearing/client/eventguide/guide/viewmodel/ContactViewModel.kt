/*
 * Maps a Contact onto the PersonViewModel fields, turning each null into an empty string.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import com.pelnenix.bearing.client.model.Contact

/** One of the user's accepted contacts; opens the contact's page. */
class ContactViewModel(contact: Contact) : PersonViewModel() {
    init {
        oid = contact.oid
        tableName = "contacts"
        firstName = contact.firstName ?: ""
        lastName = contact.lastName ?: ""
        // A blank display name falls back to the joined names, trimmed: first "A" with no last
        // name gives "A", and no names at all give "".
        displayName = contact.displayName?.takeIf { it.isNotBlank() } ?: "$firstName $lastName".trim()
        title = contact.jobTitle ?: ""
        organization = contact.organizationName ?: ""
        description = organization
        imageUrl = contact.avatarUrl ?: ""
    }
}
