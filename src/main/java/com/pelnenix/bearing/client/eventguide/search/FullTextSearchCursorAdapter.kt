/*
 * Binds full-text search rows, grouped into sections, to list items. Each row's title is set
 * straight from the cursor. A coroutine on the supplied scope then loads the matching Session,
 * Person or Organization by oid on a background dispatcher to fill in a subtitle and thumbnail. A
 * per-bind token kept in the view's tag map lets a late lookup see that the view was rebound and
 * drop its result.
 */
package com.pelnenix.bearing.client.eventguide.search

import android.content.Context
import android.database.Cursor
import android.view.View
import android.view.ViewGroup

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.controller.SectionCursorAdapter
import com.pelnenix.bearing.client.model.EntityMetadata
import com.pelnenix.bearing.client.model.Organization
import com.pelnenix.bearing.client.model.Person
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.SyncObject
import com.pelnenix.bearing.client.util.ImageLoader
import com.pelnenix.util.coroutines.Dispatchers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FullTextSearchCursorAdapter(
    context: Context?,
    cursor: Cursor?,
    headerLayout: Int,
    groupColumn: Int,
    coroutineScope: CoroutineScope
) : SectionCursorAdapter(context, cursor, headerLayout, groupColumn),
    CoroutineScope by coroutineScope {

    override fun newView(context: Context?, cursor: Cursor?, parent: ViewGroup?): View =
        layoutInflater.inflate(R.layout.list_item_search_entry, parent, false)

    override fun bindView(view: View?, context: Context?, cursor: Cursor?) {
        // A null view has nothing to bind, so no lookup is started.
        view ?: return
        // The view holder is cached in a mutable map kept as the view's tag.
        @Suppress("UNCHECKED_CAST")
        val metadata = (view.tag as? MutableMap<String, Any>)
            ?: LinkedHashMap<String, Any>().also { view.tag = it }
        val holder = (metadata["view_holder"] as? FullTextSearchViewHolder)
            ?: FullTextSearchViewHolder(view).also { metadata["view_holder"] = it }
        // Column 1 holds the table name that picks the model class, column 2 the oid and column 3
        // the title.
        val entityType = cursor?.getString(1)
        val oid = cursor?.getString(2)
        holder.title?.text = cursor?.getString(3)
        // Recycled views may still show the previous row's subtitle and image, so both are
        // cleared; the lookup shows them again only if it finds data.
        holder.subtitle?.visibility = View.GONE
        holder.image?.setImageDrawable(null)
        // Each bind stores a fresh object. If the view is rebound for row 7 before row 3's lookup
        // finishes, the stored token no longer matches row 3's token.
        val bindToken = Any()
        metadata["bind_token"] = bindToken

        launch {
            // Any other table name yields null, so only the title is shown.
            val entityDetails = when (entityType) {
                "activities" -> {
                    val session = withContext(Dispatchers.Default) {
                        SyncObject.findFirstByOid(Session::class.java, oid)
                    }
                    session?.let { Pair(session.getDetailText(), getThumbnailUrl(session)) }
                }
                "people" -> {
                    val person = withContext(Dispatchers.Default) {
                        SyncObject.findFirstByOid(Person::class.java, oid)
                    }
                    person?.let { Pair(person.getDetailText(), getThumbnailUrl(person)) }
                }
                "organizations" -> {
                    val organization = withContext(Dispatchers.Default) {
                        SyncObject.findFirstByOid(Organization::class.java, oid)
                    }
                    organization?.let {
                        Pair(organization.getDetailText(), getThumbnailUrl(organization))
                    }
                }
                else -> null
            }
            // Identity comparison against the token discards details from a stale bind.
            entityDetails?.takeIf { metadata["bind_token"] === bindToken }?.let {
                if (it.first != null) holder.subtitle?.apply {
                    text = it.first
                    visibility = View.VISIBLE
                }
                if (it.second != null) holder.image?.let { imageView ->
                    ImageLoader.loadImage(imageView, it.second)
                }
            }
        }
    }

    override fun formatGroup(group: String): String {
        return EntityMetadata.pluralDisplayNameForTableName(group)
    }

    /**
     * Uses thumbnailUrl, falling back to assetUrl when it is null or empty; returns null when
     * there is no main asset.
     */
    private fun getThumbnailUrl(syncObject: SyncObject) :String? {
        val asset = syncObject.imageMainAsset()
        if (asset == null) return null
        return if (asset.thumbnailUrl.isNullOrEmpty()) asset.assetUrl else asset.thumbnailUrl
    }

    private fun Person.getDetailText() :String? {
        // Title "Chair" with an empty organization gives "Chair"; two empty values give "", which
        // becomes null so the subtitle stays hidden.
        val details = listOf(title, organization).filter{ !it.isNullOrEmpty() }.joinToString(", ")
        return if (details.isEmpty()) null else details
    }

    /**
     * Empty location names map to null so the subtitle is not shown blank.
     */
    private fun Session.getDetailText() = if (locationName.isNullOrEmpty()) null else locationName
    private fun Organization.getDetailText() = if (locationName.isNullOrEmpty()) null else locationName
}
