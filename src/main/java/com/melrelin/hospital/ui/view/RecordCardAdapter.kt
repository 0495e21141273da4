/*
 * Shows a fixed list in a RecyclerView, one RecordCard per item. bindCard runs with the card as
 * receiver, so it calls header, section and action directly for each item.
 */
package com.melrelin.hospital.ui.view

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class RecordCardAdapter<T>(
    private val items: List<T>,
    private val bindCard: RecordCard.(T) -> Unit
) : RecyclerView.Adapter<RecordCardAdapter.Holder>() {

    class Holder(val card: RecordCard) : RecyclerView.ViewHolder(card)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(RecordCard(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        bindCard(holder.card, items[position])
    }

    override fun getItemCount(): Int = items.size
}
