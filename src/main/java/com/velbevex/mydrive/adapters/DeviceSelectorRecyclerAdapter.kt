/*
 * Shows a list of UserDevice items as rows, each with the device plate, a not-available label and
 * bold text for undefined devices. Every row's root view stores its device as the tag and sends
 * clicks to the one shared clickListener, so that listener reads the tag to find out which device
 * was picked. The adapter reads deviceList on each bind and has no method to replace it.
 */
package com.velbevex.mydrive.adapters

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velbevex.mydrive.R
import com.velbevex.mydrive.rest.model.UserDevice

class DeviceSelectorRecyclerAdapter(
    private val deviceList: ArrayList<UserDevice>,
    private val clickListener: View.OnClickListener,
    private val context: Context,
    private val showAvailability: Boolean
) : RecyclerView.Adapter<DeviceSelectorRecyclerAdapter.ViewHolder>() {

    /**
     * Provides a reference to the views of the device list item.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val containerView = itemView
        val devicePlateTextView: TextView = itemView.findViewById(R.id.devicePlateTextView)
        val deviceNotAvailabileTextView: TextView =
            itemView.findViewById(R.id.deviceAvailabilityTextView)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val device = deviceList[position]

        viewHolder.devicePlateTextView.apply {
            text = device.devicePlate
        }

        // Visibility is set on every bind because holders are recycled. Otherwise a row reused
        // from an unavailable device would keep showing the label. The label only appears when
        // showAvailability is true and the device reports itself as unavailable.
        with(viewHolder.deviceNotAvailabileTextView) {
            visibility =
                if (showAvailability && !device.isAvailable()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }

        // The typeface is reset to NORMAL for defined devices for the same reason. A recycled bold
        // row would otherwise stay bold.
        val typeface =
            if (device.isUndefinedDevice) Typeface.BOLD else Typeface.NORMAL
        with(viewHolder.devicePlateTextView) {
            setTypeface(null, typeface)
        }

        viewHolder.containerView.apply {
            // The tag is the only link from the clicked view back to its device.
            tag = device
            setOnClickListener(clickListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceSelectorRecyclerAdapter.ViewHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.device_selector_list_item, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }
}
