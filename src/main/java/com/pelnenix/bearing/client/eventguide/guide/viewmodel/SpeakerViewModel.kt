/*
 * Copies a Person into PersonViewModel's fields when built, and looks up the speaker's main image
 * as an Asset of the people table with the person's oid. The row's id is that oid. Sorting is by
 * last name, then first name, both ignoring case.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import com.pelnenix.bearing.client.eventguide.guide.util.ItemsRandomizer
import com.pelnenix.bearing.client.model.Asset
import com.pelnenix.bearing.client.model.Person
import com.pelnenix.bearing.client.model.SyncObject

/** A featured speaker: name, title and organization, photo; opens the speaker's page. Sorted by name. */
class SpeakerViewModel(person: Person) : PersonViewModel(), ItemsRandomizer.Identifiable, Comparable<SpeakerViewModel> {

    init {
        oid = person.oid
        tableName = "people"
        firstName = person.firstName ?: ""
        lastName = person.lastName ?: ""
        // A blank display name falls back to first and last name, trimmed so that a missing part
        // leaves no stray space.
        displayName = person.displayName?.takeIf { it.isNotBlank() } ?: "$firstName $lastName".trim()
        title = person.title ?: ""
        organization = person.organizationName ?: ""
        // Empty parts are left out, so a title alone gives just the title with no comma.
        description = listOf(title, organization).filter { it.isNotEmpty() }.joinToString(", ")
        imageUrl = SyncObject.findFirstByCriteria(Asset::class.java,
                "entity_table_name = ? AND entity_record_oid = ? AND asset_type = ?", "people", oid, "IMAGE_MAIN")
                ?.assetUrl ?: ""
    }

    override val id: String
        get() = oid

    override fun compareTo(other: SpeakerViewModel): Int =
            compareValuesBy(this, other, { it.lastName.lowercase() }, { it.firstName.lowercase() })
}
