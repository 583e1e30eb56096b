/*
 * Shows Trip rows with the start and end address and date, the licence plate on a button, a status
 * badge and a trip-type icon. The badge and icon resources come from ArvUtils lookups. Each row's
 * root view keeps its Trip as the tag and passes clicks to the shared onClickListener. setItems
 * and clear swap the backing list and call notifyDataSetChanged so every visible row is bound
 * again.
 */
package com.velbevex.mydrive.adapters

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velbevex.mydrive.ArvUtils
import com.velbevex.mydrive.R
import com.velbevex.mydrive.rest.model.Trip
import com.google.android.material.button.MaterialButton

class TripListRecyclerAdapter(
    private var tripList: ArrayList<Trip>,
    private val onClickListener: View.OnClickListener,
    private val context: Context
) : RecyclerView.Adapter<TripListRecyclerAdapter.ViewHolder>() {

    /**
     * Provides a reference to the views of the trip list item.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val containerView = itemView
        val startAddressTextView: TextView = itemView.findViewById(R.id.startAddressTextView)
        val startDateTextView: TextView = itemView.findViewById(R.id.startDateTextView)
        val endAddressTextView: TextView = itemView.findViewById(R.id.endAddressTextView)
        val endDateTextView: TextView = itemView.findViewById(R.id.endDateTextView)
        val tripStatusLayout: LinearLayout = itemView.findViewById(R.id.statusLayout)
        val tripStatusImageView: ImageView = itemView.findViewById(R.id.statusImageView)
        val tripStatusTextView: TextView = itemView.findViewById(R.id.statusTextView)
        val tripTypeImageView: ImageView = itemView.findViewById(R.id.typeImageView)
        val tripVehicle: MaterialButton = itemView.findViewById(R.id.devicePlateButton)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val trip = tripList[position]

        // A null, empty or blank address shows "-". For example, "  " becomes "-", while "Main St"
        // is shown unchanged.
        viewHolder.startAddressTextView.apply {
            text = trip.startAddress?.let {
                if (it.isNotBlank()) it else "-"
            } ?: "-"
        }

        viewHolder.startDateTextView.apply {
            // A non-null date is formatted by ArvUtils.convertDateToLongString. A null date shows
            // "-".
            text = trip.startDate?.let {
                ArvUtils.convertDateToLongString(it)
            } ?: "-"
        }

        viewHolder.endAddressTextView.apply {
            text = trip.endAddress?.let {
                if (it.isNotBlank()) it else "-"
            } ?: "-"
        }

        viewHolder.endDateTextView.apply {
            text = trip.endDate?.let {
                ArvUtils.convertDateToLongString(it)
            } ?: "-"
        }

        viewHolder.tripVehicle.text = trip.licensePlate

        // Status 1 always hides the badge. Any other status shows the badge only if ArvUtils
        // returns a resource for it; otherwise the run block hides it. Both paths set visibility,
        // so recycled rows never keep an old badge.
        if (trip.status == 1) {
            viewHolder.tripStatusLayout.visibility = View.GONE
        }else {
            ArvUtils.getTripStatusResource(trip.status)?.let {
                viewHolder.tripStatusLayout.visibility = View.VISIBLE
                viewHolder.tripStatusImageView.setImageResource(it.iconResourceId)
                // The status layout's background must be a GradientDrawable, or the cast on the
                // next statement throws ClassCastException. Its fill is set to the status
                // background colour.
                viewHolder.tripStatusTextView.setText(it.textResourceId)

                (viewHolder.tripStatusLayout.background as GradientDrawable).setColor(it.backgroundColor)
            } ?: run { viewHolder.tripStatusLayout.visibility = View.GONE }
        }

        // If ArvUtils has no resource for tripType, or the image view has no background, the icon
        // and colour are left as they were. The background must be a GradientDrawable for the cast
        // to succeed. Its fill colour is resolved through ContextCompat from the resource's colour
        // id.
        ArvUtils.getTripTypeResource(trip.tripType)?.let {
            viewHolder.tripTypeImageView.background?.let { drawable ->
                (drawable as GradientDrawable).setColor(ContextCompat.getColor(context, it.colorResourceId))
                viewHolder.tripTypeImageView.setImageResource(it.iconResourceId)
            }
        }

        viewHolder.containerView.apply {
            tag = trip
            setOnClickListener(onClickListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TripListRecyclerAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.trip_list_item, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return tripList.size
    }

    /**
     * Stores the caller's list itself, not a copy, then rebinds all rows.
     */
    fun setItems(trips: ArrayList<Trip>) {
        tripList = trips
        notifyDataSetChanged()
    }

    fun clear() {
        // A new empty list is assigned, so the list passed to setItems earlier is left untouched.
        tripList = arrayListOf()
        notifyDataSetChanged()
    }
}
