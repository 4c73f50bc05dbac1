package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.database.Cursor
import android.net.Uri
import android.view.View
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/** A featured sponsor's logo in the sponsors grid; opens the sponsor's page. */
class SponsorViewModel(cursor: Cursor) : GridCellViewModel {
    /**
     * getColumnIndexOrThrow throws if the column is absent, and a NULL oid is not replaced by an
     * empty string as name and asset url are.
     */
    val oid: String = cursor.getString(cursor.getColumnIndexOrThrow("oid"))
    val name: String = cursor.getString(cursor.getColumnIndexOrThrow("organization_name")) ?: ""
    val assetUrl: String = cursor.getString(cursor.getColumnIndexOrThrow("asset_url")) ?: ""

    /**
     * Set by the grid's owner so a cell can span several columns; rowSpan stays 1.
     */
    var gridColumnSpan = 1

    override val columnSpan: Int
        get() = gridColumnSpan
    override val rowSpan = 1

    fun navigateToDetailPage(view: View) {
        val url = Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", "organizations")
                .appendQueryParameter("oid", oid)
                .toString()
        view.context.startActivity(IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, url))
    }
}
