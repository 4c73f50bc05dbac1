/*
 * Builds a horizontally scrolling RecyclerView and adds it to the given parent, inflating every
 * item from one data-binding layout and filling it from a map of binding-variable ids to values.
 * The adapter reads the outer class's layout id and data set. The view holder pushes each map
 * entry into its binding, then runs pending bindings at once.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.databinding.DataBindingUtil
import android.databinding.ViewDataBinding
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

/** Recyclerview that display a horizontal list of items */
open class HorizontalListContent(
    val itemLayoutId: Int,
    val dataSet: List<Map<Int, Any>>
) : GuideCard.BindableContent {

    /**
     * Wraps each element as a single-entry map, so every item sets only the one binding variable
     * `variableId`.
     */
    constructor(itemLayoutId: Int, variableId: Int, dataSet: List<Any>) :
            this(itemLayoutId, dataSet.map { mapOf(Pair(variableId, it)) })

    override fun bindToParent(parent: ViewGroup) {
        // A new RecyclerView is created on every call, so binding the same content twice adds two
        // lists to the parent.
        with(RecyclerView(parent.context)) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(parent.context, LinearLayout.HORIZONTAL, false)
            // MATCH_PARENT width and WRAP_CONTENT height assume the parent is a LinearLayout, as
            // these layout params are.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            adapter = Adapter()
            parent.addView(this)
        }
    }

    inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater: LayoutInflater = LayoutInflater.from(parent.context)
            val binding: ViewDataBinding = DataBindingUtil.inflate(inflater, itemLayoutId, parent, false)
            return ViewHolder(binding)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(dataSet[position])
        }

        override fun getItemCount(): Int = dataSet.size

        override fun getItemViewType(position: Int): Int = position
    }

    inner class ViewHolder : RecyclerView.ViewHolder {

        private val binding: ViewDataBinding

        constructor(binding: ViewDataBinding) : super(binding.root) {
            this.binding = binding
        }

        /**
         * An empty map sets no variables, and the layout keeps whatever defaults it has.
         */
        fun bind(data: Map<Int, Any>) {
            for ((key, value) in data) {
                binding.setVariable(key, value)
            }
            // Without this, bound values would only be applied on the next frame, after the holder
            // may already have been measured.
            binding.executePendingBindings()
        }
    }

}
