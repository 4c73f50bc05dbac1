package com.pelnenix.bearing.client.eventguide.bookmark

import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.ImageButton

import com.pelnenix.bearing.analytics.AnalyticsEngine
import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.bearing.client.global.controller.BaseGameActivity
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter
import com.pelnenix.bearing.client.global.service.CompassUriBuilder
import com.pelnenix.bearing.client.model.Bookmark
import com.pelnenix.bearing.client.model.Event
import com.pelnenix.bearing.client.model.sync.DeletedItem
import com.pelnenix.bearing.client.navigation.access.AccessHandler
import com.pelnenix.bearing.client.util.db.EventContentProvider
import com.pelnenix.bearing.game.model.PlayerAction
import com.pelnenix.bearing.net.httpclient.CompassHttpClient
import com.pelnenix.util.analytics.TrackedActionType
import com.pelnenix.util.analytics.TrackedParameterContext
import com.pelnenix.util.coroutines.Dispatchers
import com.pelnenix.util.coroutines.work

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class BookmarkHelper(
    val context: FragmentActivity? = null,
    val tableName: String? = null,
    val buttonResource: Int = 0
) {


    //<editor-fold desc="Click Handling">
    class BookmarkMetadata(var oid: String? = null)

    var accessHandler: AccessHandler? = null

    //</editor-fold>

    fun isBookmark(item: JSONObject?): Boolean {
        // Bookmarked only when the key exists and is not JSON null, so a missing key also reads as
        // not bookmarked.
        return item != null && !item.isNull("favoriteOid")
    }

    fun toggleBookmark(oid: String?): Boolean {
        // A null or empty oid returns false without calling Bookmark.
        return if (oid != null && oid.isNotEmpty()) Bookmark.toggleBookmark(tableName, oid) else false
    }

    /**
     * Attaches empty bookmark metadata to the button; its oid is filled in by [loadBookmark].
     *
     * @param bookmark
     */
    fun initButton(bookmark: ImageButton) {
        val metaData = BookmarkMetadata()
        bookmark.tag = metaData
    }

    fun loadBookmark(bookmarkButton: ImageButton?, item: JSONObject?, adapter: ADataSourceAdapter): Boolean {

        // A false result means no click listener was attached to the button.
        return if (bookmarkButton == null || item == null) {
            false
        } else if (!item.has("favoriteOid")) {
            //The item carries no bookmark state:
            false
        } else {
            //Only buttons prepared by initButton carry metadata:
            val metaData = bookmarkButton.tag as BookmarkMetadata?
            if (metaData != null) {
                // optString gives an empty string when the item has no oid, and toggleBookmark
                // then does nothing.
                metaData.oid = item.optString("oid")
                bookmarkButton.isSelected = isBookmark(item)
                bookmarkButton.setOnClickListener(BookmarkListener(adapter, item))
                true
            } else {
                false
            }
        }

    }

    fun bookmarkSingle(tableName: String, oid: String): Boolean {
        notifyActivityTrackChanged()
        return Bookmark.createBookmarkAndSync(tableName, oid)
    }

    fun unBookmarkSingle(tableName: String, oid: String): Boolean {
        notifyActivityTrackChanged()
        return Bookmark.deleteBookmarkAndSync(tableName, oid)
    }

    private fun notifyActivityTrackChanged() {
        val event = Event.getSelectedEvent()
        if (event != null) {
            ApplicationDelegate.getContext().contentResolver.notifyChange(
                EventContentProvider.buildListUri(event, "activity-tracks").build(),
                null
            )
        }
    }

    /**
     * @param tableName
     * @param oid
     * @param intentToBookmark true if the intent is to add a bookmark, false if intent is to remove (un-bookmark)
     */
    fun toggleBookmarkSingleAsync(tableName: String, oid: String, intentToBookmark: Boolean) {
        // Each call builds its own scope and Job, so the work is not tied to any lifecycle and the
        // result is discarded.
        CoroutineScope(Dispatchers.getIO() + Job() + CoroutineName("toggleBookmark")).launch {
            if (intentToBookmark) {
                bookmarkSingle(tableName, oid)
            } else {
                unBookmarkSingle(tableName, oid)
            }
        }
    }


    inner class BookmarkListener(private  var adapter: ADataSourceAdapter, private val item: JSONObject) : View.OnClickListener {

        override fun onClick(v: View) {
            //Look up the access handler and ask it to redirect to the login page:
            if (accessHandler == null) {
                // The lookup is cached once found; with no context or no fragment under that tag
                // it stays null and is retried on the next click.
                accessHandler = context?.supportFragmentManager?.findFragmentByTag("access_handler") as AccessHandler?
            }
            // This runs on every click, before the toggle, and does not stop the toggle from going
            // ahead.
            accessHandler?.redirectToLoginPage(true, "loginToSyncBookmarks", null, null)

            handleBookmarkSelection(v)

            //Flip the item's bookmark state so the list shows the change immediately:
            try {
                // Flips the state: JSON null (not bookmarked) becomes true, and any other value,
                // including a missing key, becomes JSON null.
                val favoriteValue = if (item.opt("favoriteOid") == JSONObject.NULL) true else JSONObject.NULL
                item.remove("favoriteOid")
                item.put("favoriteOid", favoriteValue)
            } catch (ignore: JSONException) {
            }

            // Lets the list redraw from the flipped item without reloading it.
            this.adapter.notifyDataSetChanged()
        }

        /**
         * Toggles the bookmark for the oid stored in the button's metadata, logs the metric
         * and updates the button's selected state.
         *
         * @param v
         */
        private fun handleBookmarkSelection(v: View) {
            val bookmark = v as ImageButton
            // The tag is null when initButton was never called on this button, and the click then
            // toggles nothing.
            val metaData = v.tag as BookmarkMetadata?
            if (metaData == null) {
                return
            }

            val newSelection = this@BookmarkHelper.toggleBookmark(metaData.oid)
            // Uses the helper's tableName, which may be null.
            logMetric(newSelection, TrackedParameterContext.ACTION_CONTEXT_LIST, tableName, metaData.oid)
            bookmark.isSelected = newSelection
        }




    }



    companion object {
        private const val TAG = "BookmarkHelper"
        /**
         * Posts the bookmark to the server if [isBookmark] is true, otherwise deletes it.
         *
         * @param bookmark
         * @param isBookmark
         */
        @JvmStatic
        fun toggleBookmark(bookmark: Bookmark, isBookmark: Boolean) {
            if (isBookmark) {
                sendPost(bookmark)
            } else {
                sendDelete(bookmark)
            }
        }

        @JvmStatic
        fun sendDelete(bookmark: Bookmark) {
            // The deleted item is saved before the local bookmark is removed, and only then is the
            // server delete sent, retryable under the selected event.
            work("Deleting bookmark: $bookmark") {
                DeletedItem.from(bookmark).save()
                bookmark.delete()
                val endpoint = CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL).appendPath(bookmark.oid).toString()
                CompassHttpClient.getInstance().delete(endpoint, null, null).retryable(Event.getSelectedEventOid())
                    .dispatch(null)
            }
        }

        /**
         * Posts the bookmark to the server, retryable for the selected event.
         *
         * @param bookmark
         */
        @JvmStatic
        fun sendPost(bookmark: Bookmark) {
            val endpoint = CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL).toString()
            CompassHttpClient.getInstance().post(endpoint, bookmark.syncable, null as JSONObject?).retryable(Event.getSelectedEventOid())
                .dispatch(null)

        }

        /**
         * This will log the bookmark metrics ONLY if the bookmark action was indeed a bookmark creation...
         *
         *
         * @param created
         * @param context
         * @param entityTableName
         * @param entityOid
         * @return whether this was a bookmark creation, if so, will log an analytics event, if not will return null
         */
        @JvmStatic
        fun logMetric(created: Boolean, context: TrackedParameterContext, entityTableName: String?, entityOid: String?): TrackedActionType? {
            // Only a creation is logged; a removal triggers no player action and returns null.
            val type = if (created) TrackedActionType.EVENT_BOOKMARK_CREATED else null
            if (type != null) {
                BaseGameActivity.triggerPlayerActionViaBroadcast(PlayerAction.TriggerName.BOOKMARK_PAGE)
                AnalyticsEngine.logBookmarkMetrics(
                    type,
                    context,
                    entityTableName,
                    entityOid
                )
            }
            return type
        }
    }
}
