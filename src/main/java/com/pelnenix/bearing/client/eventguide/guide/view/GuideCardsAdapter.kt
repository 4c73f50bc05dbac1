/*
 * RecyclerView adapter that shows each guide card inside a common base card binding, with the card
 * supplying its own content views when bound. setData replaces the whole list, and
 * notifyItemsChanged refreshes only the given positions.
 */
package com.pelnenix.bearing.client.eventguide.guide.view

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.pelnenix.bearing.client.eventguide.guide.viewmodel.GuideCard
import com.pelnenix.bearing.client.util.BindableAdapter
import com.pelnenix.bearing.databinding.GuideCardBaseBinding

class GuideCardsAdapter: RecyclerView.Adapter<GuideCardsAdapter.ViewHolder>(), BindableAdapter<GuideCard> {
    private var cards: List<GuideCard> = emptyList()

    override fun setData(data: List<*>) {
        cards = data as List<GuideCard>
        notifyDataSetChanged()
    }

    override fun notifyItemsChanged(positions: Set<*>) {
        (positions as Set<Number>).forEach { index -> notifyItemChanged(index.toInt())  }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = GuideCardBaseBinding.inflate(inflater, parent, false)
        return ViewHolder(binding)
    }

    /**
     * Because the view type is the position, a recycled holder is only reused for the same
     * position.
     */
    override fun getItemViewType(position: Int): Int {
        // each card gets its own view type
        return position
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val card = cards[position]
        holder.bind(card)
    }

    override fun getItemCount(): Int {
        return cards.size
    }

    inner class ViewHolder(private val baseBinding: GuideCardBaseBinding) : RecyclerView.ViewHolder(baseBinding.root) {

        fun bind(card: GuideCard) {
            baseBinding.setVariable(5, card)

            // The container takes the card's id as its view id.
            baseBinding.cardContainer.id = card.id

            // Clearing first matters because a holder can be rebound, and the card would otherwise
            // append its content beside the previous views.
            baseBinding.cardContent.removeAllViews()
            card.bindContentsToParent(baseBinding.cardContent)

            baseBinding.executePendingBindings()
        }
    }
}
