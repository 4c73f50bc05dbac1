/*
 * Supplies a single row with no data to a RecyclerViewDataBindAdapter, showing one of two contact
 * privacy state layouts. The layout is chosen once, when the binder is constructed, from a feature
 * flag. The adapter then inflates it through newViewHolder, and bindViewHolder leaves the static
 * view unchanged.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.ApplicationSettings
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder

/**
 *
 * RecyclerView adapter for the Contact privacy states (contact not connected / contact private)
 *
 */

class ContactStateDataBinder(dataBindAdapter: RecyclerViewDataBindAdapter) :
    RecyclerViewDataBinder<ContactStateDataBinder.ViewHolder>(dataBindAdapter) {

    /**
     * Evaluated only at construction, so a flag change affects binders created afterwards; flag on
     * gives the not-connected layout, flag off the private layout.
     */
    private val layoutId: Int =
        if (ApplicationSettings.isFeatureEnabled("attendee_privacy_setting_update")) R.layout.view_detail_not_connected_state
        else R.layout.view_detail_private_state

    override fun newViewHolder(parent: ViewGroup): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return ViewHolder(view)
    }

    override fun bindViewHolder(holder: ViewHolder, position: Int) {
        // do nothing
    }

    /**
     * Always one row, because the view shows a fixed state rather than a list.
     */
    override fun getItemCount(): Int {
        return 1
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
