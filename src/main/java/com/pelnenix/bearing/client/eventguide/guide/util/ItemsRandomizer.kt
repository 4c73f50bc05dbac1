/*
 * Picks a random subset of items and stores the picked ids in the event shared preferences, keyed
 * by the simple class name of the first item, so later calls favour items that have not been
 * shown. Items not yet picked fill the result first, and previously picked ones only fill the
 * remaining slots. The caller's list is modified in place.
 */
package com.pelnenix.bearing.client.eventguide.guide.util

import com.pelnenix.bearing.client.ApplicationDelegate
import com.pelnenix.util.getEventSharedPreferences

object ItemsRandomizer {
    interface Identifiable {
        val id: String
    }

    fun <T> randomize(items: MutableList<T>, size: Int, sort: Boolean = true): List<T> where T : Identifiable, T : Comparable<T> {
        if (items.isEmpty()) {
            return items
        }
        val app = ApplicationDelegate.getContext()
        val sharedPreferences = app.getEventSharedPreferences()
        val name = items[0].javaClass.simpleName
        // copy, since the set returned by the preferences must not be modified
        val cachedIDs = LinkedHashSet(sharedPreferences.getStringSet(name, LinkedHashSet()))
        val cachedItems = items.filter { item -> cachedIDs.contains(item.id) }
        val shuffledCachedItems = cachedItems.shuffled()
        // Takes the previously picked items out of the caller's list, then shuffles what is left
        // in place.
        items.removeAll(shuffledCachedItems)
        items.shuffle()

        val result = ArrayList<T>()
        val savedIDs = LinkedHashSet<String>()
        var includesCachedItems = false
        // Example: with 5 items, 2 of them cached, and a size of 4, the 3 fresh items fill slots 0
        // to 2 and one cached item fills slot 3.
        for (i in 0..size - 1) {
            if (i < items.size) {
                result.add(items[i])
                savedIDs.add(items[i].id)
            } else {
                val cachedIndex = i - items.size
                if (cachedIndex < shuffledCachedItems.size) {
                    val item = shuffledCachedItems[cachedIndex]
                    result.add(item)
                    savedIDs.add(item.id)
                    includesCachedItems = true
                }
            }
        }
        // If cached items had to be reused, the history restarts with only this pick; otherwise
        // this pick is added to the history.
        if (includesCachedItems) {
            cachedIDs.clear()
        }
        cachedIDs.addAll(savedIDs)
        sharedPreferences.edit().putStringSet(name, cachedIDs).apply()

        if (sort) {
            result.sort()
        }
        return result
    }
}
