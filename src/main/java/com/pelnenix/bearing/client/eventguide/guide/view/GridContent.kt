/*
 * Card content that inflates one bound item layout per data-set entry into a GridLayout centred
 * horizontally in the parent. Items fill rows left to right in data-set order. With the default
 * arguments, the column and row counts stay undefined and GridLayout places the cells itself. Any
 * value that is a GridCellViewModel sets its cell's column and row span, each with weight 1.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.databinding.DataBindingUtil
import android.databinding.ViewDataBinding
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GridCellViewModel
import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard

open class GridContent(private val itemLayoutId: Int,
                  private val dataSet: List<Map<Int, Any>>,
                  private val columnCount:Int,
                  private val rowCount:Int) : GuideCard.BindableContent {

    constructor(layoutId: Int, variableId: Int, dataSet:List<Any>, columnCount:Int = GridLayout.UNDEFINED,
                rowCount:Int = GridLayout.UNDEFINED): this(layoutId, dataSet.map { mapOf(variableId to it) },
            columnCount, rowCount)

    override fun bindToParent(parent: ViewGroup) {
        val grid = GridLayout(parent.context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        // These margins are in pixels.
        params.setMargins(16, 16, 16, 16)
        params.gravity = Gravity.CENTER_HORIZONTAL
        grid.layoutParams = params
        grid.columnCount = columnCount
        grid.rowCount = rowCount
        grid.orientation = GridLayout.HORIZONTAL

        val inflater = LayoutInflater.from(parent.context)
        for (viewmodelsMap in dataSet) {
            // Attaching to the grid gives the item root GridLayout layout params, which the span
            // code below casts to.
            val binding = DataBindingUtil.inflate<ViewDataBinding>(inflater, itemLayoutId, grid, true)

            for ((key, value) in viewmodelsMap) {
                binding.setVariable(key, value)
                if (value is GridCellViewModel) {
                    val params_item = binding.root.layoutParams as GridLayout.LayoutParams
                    params_item.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, value.columnSpan, 1f)
                    params_item.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, value.rowSpan, 1f)
                    // Assigning the changed params back lets the view lay out again with the new
                    // spans.
                    binding.root.layoutParams = params_item
                }
            }
            binding.executePendingBindings()
        }
        parent.addView(grid)
    }
}
