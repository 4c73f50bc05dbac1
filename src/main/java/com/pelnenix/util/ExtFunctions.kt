package com.pelnenix.util

import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.model.Event

/**
 * Return value from a column if [columnName] exists in the Cursor and is not null, otherwise return empty string.
 */
fun Cursor.getStringValue(columnName: String): String {
    // getColumnIndex returns -1 when the column is absent, so absent columns and SQL NULLs both
    // come back as "".
    val columnIndex = getColumnIndex(columnName)
    if (columnIndex < 0 || isNull(columnIndex)) {
        return ""
    }

    return getString(columnIndex)
}

fun Context.getEventSharedPreferences(): SharedPreferences {
    val appOid = getString(R.string.cc_application_oid)
    val eventOid = Event.getSelectedEventOid()
    // Each app and selected event pair gets its own preferences file; for example, appOid "a" and
    // eventOid "e" give "pelnenix_app_preferences_appa_evente". Switching events therefore
    // switches files.
    val sharedPrefsName = String.format("pelnenix_app_preferences_app%s_event%s", appOid, eventOid)
    return getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE)
}
