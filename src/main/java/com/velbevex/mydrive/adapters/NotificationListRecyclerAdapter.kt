/*
 * Shows Notification items as rows with a read or unread background, an icon, a title, a relative
 * send time and the body. The icon can be overridden by the notification's pkttype value when that
 * value matches a key in iconHashMap. All rows share one click listener, which reads the row tag
 * and forwards the Notification to the OnNotificationClickListener. That listener must be
 * registered through setOnNotificationClickListener before any click, because reading an unset
 * lateinit throws.
 */
package com.velbevex.mydrive.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velbevex.mydrive.R
import com.velbevex.mydrive.notification.Notification
import org.ocpsoft.prettytime.PrettyTime

class NotificationListRecyclerAdapter(private var mItems: ArrayList<Notification>)
    : RecyclerView.Adapter<NotificationListRecyclerAdapter.NotificationViewHolder>() {

    /**
     * Read only inside mOnItemClickListener. If a row is clicked before
     * setOnNotificationClickListener has run, UninitializedPropertyAccessException is thrown.
     */
    private lateinit var onNotificationClickListener: OnNotificationClickListener

    interface OnNotificationClickListener {
        fun onNotificationClicked(notification: Notification)
    }

    class NotificationViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val containerView = itemView
        val notificationImageView: ImageView = itemView.findViewById(R.id.notificationImageView)
        val notificationTitle: TextView = itemView.findViewById(R.id.notificationTitleTextView)
        val notificationSendDate: TextView = itemView.findViewById(R.id.notificationDateTextView)
        val notificationBody: TextView = itemView.findViewById(R.id.notificationBodyTextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.notification_list_item, parent, false)

        return NotificationViewHolder(v)
    }

    /**
     * Only the list reference is swapped; no notify call is made here.
     */
    fun setItems(items: ArrayList<Notification>) {
        mItems = items
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val item = mItems[position]

        // Read rows get a light grey background and unread rows get white. Both branches set a
        // colour, so a recycled row never keeps the previous item's background.
        holder.containerView.setBackgroundColor(
            if (item.isRead) Color.parseColor("#F4F6F6")
            else Color.parseColor("#ffffff")
        )

        holder.containerView.tag = item
        holder.containerView.setOnClickListener(mOnItemClickListener)

        holder.notificationImageView.setImageResource(item.iconResource)
        holder.notificationTitle.text = item.title

        // PrettyTime formats the date relative to the current time in the default locale, for
        // example "3 hours ago". A null date leaves the text as it is.
        item.date?.let {
            val prettyTime = PrettyTime()
            holder.notificationSendDate.text = prettyTime.format(it)
        }

        holder.notificationBody.text = item.body

        // if the packet type has a known icon, we set it
        item.customData["pkttype"]?.let {
            it.asString?.let { pktTypeStr ->
                iconHashMap[pktTypeStr]?.let {
                    holder.notificationImageView.setImageResource(it)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return mItems.size
    }

    /**
     * The tag set during bind is always a Notification, so the cast matches what onBindViewHolder
     * stored.
     */
    private val mOnItemClickListener = View.OnClickListener {
        onNotificationClickListener.onNotificationClicked(it.tag as Notification)
    }

    fun setOnNotificationClickListener(listener: OnNotificationClickListener) {
        onNotificationClickListener = listener
    }

    companion object {
        /**
         * Maps pkttype strings to drawable icons. Lookups are exact and case-sensitive.
         */
        private val iconHashMap = hashMapOf<String, Int>(
            "DRV-" to R.drawable.notification_trip_end_icon,
            "DRV+" to R.drawable.notification_trip_start_icon,
            "Reject" to R.drawable.notification_trip_rejected,
            "Approve" to R.drawable.notification_trip_approved
        )
    }
}
