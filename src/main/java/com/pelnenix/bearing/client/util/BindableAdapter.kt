package com.pelnenix.bearing.client.util

/**
 * An adapter whose items (of type T) a data-binding layout sets ("bind:data") and whose changed positions it
 * reports ("bind:changed"); see BindingAdapters.kt.
 */
interface BindableAdapter<T> {
    fun setData(data: List<*>)

    fun notifyItemsChanged(positions: Set<*>)
}
