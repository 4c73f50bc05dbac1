/*
 * Inflates one bound view per data-set entry straight into the parent, with no recycling, and may
 * add a divider layout after items. The secondary constructor wraps a flat list so that each item
 * sets one binding variable.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.databinding.DataBindingUtil
import android.databinding.ViewDataBinding
import android.view.LayoutInflater
import android.view.ViewGroup

import com.pelnenix.bearing.R
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

/** Dynamically generated list of views. Shows divider between each item */
open class VerticalListContent(private val itemLayoutId: Int,
                               private val dataSet : List<Map<Int, Any>>,
                               private val showDivider: Boolean,
                               private val showBottomDivider : Boolean) : GuideCard.BindableContent {

    constructor(itemLayoutId: Int,
                variableId: Int,
                dataSet: List<Any>,
                showDivider: Boolean = true,
                showBottomDivider: Boolean = false) :
            this(itemLayoutId, dataSet.map { mapOf(Pair(variableId, it)) }, showDivider, showBottomDivider)
    

    override fun bindToParent(parent: ViewGroup) {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        // Counts how many items get a divider after them. With 3 items and no bottom divider, this
        // gives 2, so dividers follow indexes 0 and 1 but not the last item. With a bottom
        // divider, it gives 3. An empty list gives -1, but the loop then never runs.
        val dividers = if (showBottomDivider) dataSet.size else dataSet.size - 1

        dataSet.forEachIndexed { index, data ->
            val binding: ViewDataBinding = DataBindingUtil.inflate(inflater, itemLayoutId, parent, false)
            for ((key, value) in data) {
                binding.setVariable(key, value)
            }
            binding.executePendingBindings()
            parent.addView(binding.root)

            if (showDivider && index < dividers) {
                parent.addView(inflater.inflate(R.layout.guide_card_vertical_list_divider, parent, false))
            }
        }
    }

}
