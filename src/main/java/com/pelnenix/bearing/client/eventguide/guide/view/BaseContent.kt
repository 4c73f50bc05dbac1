/*
 * Card content that inflates one data-binding layout, sets each variable id in the map to its
 * value, and appends the bound view to the parent; the secondary constructor wraps a single
 * variable.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.databinding.DataBindingUtil
import android.databinding.ViewDataBinding
import android.view.LayoutInflater
import android.view.ViewGroup

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

open class BaseContent(val layoutId:Int, val data:Map<Int, Any>) : GuideCard.BindableContent {

    constructor(layoutId: Int, variableId: Int, data: Any):this(layoutId, mapOf(variableId to data))

    override fun bindToParent(parent: ViewGroup) {
        // The layout is inflated without attaching, so its root is added only after the bindings
        // have run.
        val binding = DataBindingUtil.inflate<ViewDataBinding>(LayoutInflater.from(parent.context),
                layoutId, parent, false)

        for ((key, value) in data) {
            binding.setVariable(key, value)
        }

        binding.executePendingBindings()
        parent.addView(binding.root)
    }
}
