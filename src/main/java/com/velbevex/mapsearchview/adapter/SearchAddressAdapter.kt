/*
 * Shows a fixed list of addresses in a RecyclerView, inflating one item_address row per entry and
 * showing its name. A tap on a row passes that row's address to the listener given at
 * construction. The list is read on every count and bind, so the adapter only stays correct while
 * the list keeps the contents it had when the rows were bound.
 */
package com.velbevex.mapsearchview.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velbevex.mapsearchview.R

class SearchAddressAdapter(
    private val addressSelectedListener: OnAddressSelectedListener,
    private val addressList: List<SearchAddressAdapter.Address>
) :
    RecyclerView.Adapter<SearchAddressAdapter.AddressHolder>() {

    inner class AddressHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_address, parent, false)
        return AddressHolder(itemView)
    }

    override fun getItemCount(): Int {
        return addressList.size
    }

    override fun onBindViewHolder(holder: AddressHolder, position: Int) {
        val item = getItem(position)
        holder.itemView.findViewById<TextView>(R.id.textViewAddressName).text = item.name
        // The click listener is set again on every bind, so a recycled row reports the address it
        // shows now, not the one it first held.
        holder.itemView.setOnClickListener { addressSelectedListener.onAddressSelected(item) }
    }

    /**
     * A position outside 0 until the list size throws, just as the list itself does.
     */
    fun getItem(position: Int): Address = addressList[position]

    interface OnAddressSelectedListener {
        fun onAddressSelected(addressItem: Address)
    }

    interface Address {
        val lat: Double
        val long: Double
        val name: String
    }
}
