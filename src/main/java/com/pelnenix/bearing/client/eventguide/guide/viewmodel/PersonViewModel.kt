/*
 * Holds a person's display fields as mutable strings, all empty by default, and opens that
 * person's detail screen on click.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.net.Uri
import android.view.View
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.navigation.access.IntentBuilder

/**
 * Base class for a view model that represents a Person
 */
abstract class PersonViewModel {
    var oid = ""
    var tableName = ""

    var imageUrl = ""

    var firstName = ""
    var lastName = ""
    var displayName = ""
    var title = ""
    var organization = ""
    var description = ""

    open fun navigateToDetailPage(view: View) {
        // Both oid and tableName must be set; if either is empty, the click does nothing.
        if (oid.isNotEmpty() && tableName.isNotEmpty()) {
            val uri = Uri.parse("nx://detail").buildUpon()
                .appendQueryParameter("tableName", tableName)
                .appendQueryParameter("oid", oid)
                .toString()
            val intent = IntentBuilder().buildBaseActivityIntentFromNxUrl(view.context, uri)
            view.context.startActivity(intent)
        }
    }

    /**
     * Resolves strings through the application context, so subclasses need no view to read
     * resources.
     */
    fun getString(resId: Int): String = ApplicationDelegate.getContext().getString(resId)
}
