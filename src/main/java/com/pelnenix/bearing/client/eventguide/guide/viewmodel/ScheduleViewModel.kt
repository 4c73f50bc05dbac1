/*
 * Reads one cursor row into the fields a schedule row shows, all in the constructor. It takes the
 * row's own oid, the session looked up by activity_oid, and the title. It builds a subtitle from
 * the start and end times, formatted in the selected event's time zone, and adds the location name
 * when the display mode allows. A row links to the session's page when a session was found and to
 * its schedule item otherwise, and that same oid is the row's id for the randomizer.
 */
package com.pelnenix.bearing.client.eventguide.guide.viewmodel

import android.database.Cursor
import com.pelnenix.bearing.client.eventguide.guide.util.ItemsRandomizer
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.Session
import com.pelnenix.bearing.client.model.SyncObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A session or schedule item row (of the "activity-tracks" or "my-schedule" lists): its name, its time and maybe its
 * location. Sorted by start time.
 */
class ScheduleViewModel(cursor: Cursor,
                        override val makeBold: Boolean = true,
                        displayMode: LocationDisplayMode = LocationDisplayMode.SHOW) :
        ScheduleBaseViewModel(), ItemsRandomizer.Identifiable, Comparable<ScheduleViewModel> {

    /** When the row shows the location's name. */
    enum class LocationDisplayMode { NONE, SHOW, SHOW_IF_NO_MAP }

    private val oid: String = cursor.string("oid") ?: ""
    private val activityOid: String? = cursor.string("activity_oid")
    val startTime: String = cursor.string("start_datetime") ?: ""
    val endTime: String = cursor.string("end_datetime") ?: ""
    /**
     * This is one database lookup per row, and it is null when the row has no activity_oid.
     */
    val session: Session? = activityOid?.let { SyncObject.findFirstByOid(Session::class.java, it) }

    override val title: String = cursor.string("name") ?: ""
    override val description = ""
    override val subtitle: String
    /**
     * With a session, both the table and the oid point at the session; otherwise they point at the
     * row's own schedule item, whose oid is empty if the column is missing.
     */
    override val detailTableName = if (session != null) "activities" else "schedule_items"
    override val detailOid: String = session?.oid ?: oid

    init {
        // Either time may be empty: a start of 9:00 AM with an unparsable end gives "9:00 AM" with
        // no dash.
        val time = listOf(formatTime(startTime), formatTime(endTime)).filter { it.isNotEmpty() }.joinToString(" - ")
        val location = cursor.string("location_name") ?: ""
        val showLocation = when (displayMode) {
            LocationDisplayMode.NONE -> false
            LocationDisplayMode.SHOW -> true
            // This is true when there is no session or the session has no location oid, so for
            // this mode the name appears only on rows without a session location.
            LocationDisplayMode.SHOW_IF_NO_MAP -> session?.locationOid.isNullOrEmpty()
        }
        // The location is appended only when it is wanted and not empty, e.g. "9:00 AM - 10:00 AM
        // | Hall B".
        subtitle = if (showLocation && location.isNotEmpty()) "$time | $location" else time
    }

    override val id: String
        get() = detailOid

    /**
     * Rows are ordered by the raw start_datetime text, then by title for equal starts.
     */
    override fun compareTo(other: ScheduleViewModel): Int = compareValuesBy(this, other, { it.startTime }, { it.title })

    private fun formatTime(dateTime: String): String {
        // Anything shorter than "yyyy-MM-dd HH:mm:ss" (19 characters) gives an empty time.
        if (dateTime.length < 19) {
            return ""
        }
        val parser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = Event.getSelectedEventTimeZone() }
        val formatter = SimpleDateFormat("h:mm a", Locale.getDefault()).apply { timeZone = Event.getSelectedEventTimeZone() }
        return try {
            // Only the first 19 characters are parsed, so a trailing fraction or zone suffix is
            // dropped, and a "T" separator becomes the space the pattern expects. The output uses
            // the same event time zone.
            formatter.format(parser.parse(dateTime.substring(0, 19).replace('T', ' '))!!)
        } catch (e: ParseException) {
            ""
        }
    }

    private fun Cursor.string(column: String): String? {
        val index = getColumnIndex(column)
        // Both a missing column (index -1) and a SQL NULL give null, which the fields above turn
        // into empty strings or a null session.
        return if (index < 0 || isNull(index)) null else getString(index)
    }
}
