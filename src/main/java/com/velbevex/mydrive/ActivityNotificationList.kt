/*
 * Shows the notifications held by ArvNotificationManager and opens the trip edit screen for some
 * tapped items. While resumed, the activity is registered as a manager listener, and each resume
 * starts a fetch. The fetch-started callback shows the progress bar. The fetched callback refills
 * the adapter from the manager's list, hides the bar and toggles the empty-state view. An update
 * callback starts another fetch, and pausing unregisters the activity and marks everything read.
 */
package com.velbevex.mydrive

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velbevex.mydrive.adapters.NotificationListRecyclerAdapter
import com.velbevex.mydrive.customviews.DividerItemDecoration
import com.velbevex.mydrive.notification.ArvNotificationManager
import com.velbevex.mydrive.notification.Notification
import com.velbevex.mydrive.notification.NotificationListener
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

/**
 * Serves as the adapter's click listener and the manager's listener; the manager callbacks reach
 * it only between onResume and onPause.
 */
class ActivityNotificationList : ActivityBase(), NotificationListRecyclerAdapter.OnNotificationClickListener, NotificationListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification_list)
        initViews()
    }

    private fun initViews() {
        findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.notificationList)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        val linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.notificationListRecycler).layoutManager = linearLayoutManager
        // The adapter starts with whatever list the manager already holds, so stale items show
        // until the fetch started in onResume completes.
        findViewById<RecyclerView>(R.id.notificationListRecycler).adapter =
            NotificationListRecyclerAdapter(ArvNotificationManager.notifications)

        findViewById<RecyclerView>(R.id.notificationListRecycler).addItemDecoration(
            DividerItemDecoration(
                this,
                1,
                R.drawable.item_divider
            )
        )


        (findViewById<RecyclerView>(R.id.notificationListRecycler).adapter as NotificationListRecyclerAdapter).setOnNotificationClickListener(
            this
        )
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered before the fetch so that the fetch-started and fetched
        // callbacks reach this screen. It pairs with onPause, which removes it.
        ArvNotificationManager.addListener(this)
        ArvNotificationManager.fetchNotifications()
    }

    override fun onPause() {
        super.onPause()
        ArvNotificationManager.removeListener(this)

        // Read all notifications
        ArvNotificationManager.readAllNotification()
    }

    /**
     * Only items whose warning value is 0 can lead anywhere; other taps do nothing.
     */
    override fun onNotificationClicked(notification: Notification) {
        val notificationCustomData = notification.customData

        val warning = notificationCustomData["warning"].asInt
        if (warning == 0) {
            // A notification without a pkttype entry is ignored.
            val packetType = notificationCustomData["pkttype"]?.asString ?: return

            // These four packet types count as real-time; e.g. pkttype "DRV+" with mydriveid 42
            // opens ActivityTripEdit with trip id 42, while any other type does nothing.
            val isRealtimeNotification = packetType == "DRV+"
                    || packetType == "DRV-"
                    || packetType == "Reject"
                    || packetType == "Approve"

            if (isRealtimeNotification) {
                // Without a mydriveid there is no trip to open, so the tap is dropped.
                val myDriveId = notificationCustomData["mydriveid"]?.asInt ?: return
                Intent(this@ActivityNotificationList, ActivityTripEdit::class.java).apply {
                    putExtra(ArvUtils.INTENT_EXTRA_KEY_TRIP_ID, myDriveId)
                    startActivity(this)
                }
            }
        }
    }

    /**
     * The unread count is not used; any update refetches the whole list, which redraws through the
     * fetch callbacks.
     */
    override fun onNotificationUpdate(unreadCount: Int) {
        ArvNotificationManager.fetchNotifications()
    }

    override fun onNotificationsFetched() {
        // The view changes are posted to the UI thread whichever thread delivers this callback.
        runOnUiThread {
            (findViewById<RecyclerView>(R.id.notificationListRecycler).adapter as NotificationListRecyclerAdapter).setItems(
                ArvNotificationManager.notifications
            )
            // setItems swaps the list, and a full notifyDataSetChanged then redraws every row.
            findViewById<RecyclerView>(R.id.notificationListRecycler).adapter?.notifyDataSetChanged()
            findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.GONE
            findViewById<LinearLayout>(R.id.noNotificationView).visibility =
                if (!ArvNotificationManager.hasNotification()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }
        checkNoNotification()
    }

    /**
     * Shows the empty-state view when the manager's list is empty and hides it otherwise.
     */
    private fun checkNoNotification() {
        if (ArvNotificationManager.notifications.isEmpty()) {
            findViewById<LinearLayout>(R.id.noNotificationView).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.noNotificationView).visibility = View.GONE
        }
    }

    /**
     * Shows the spinner, which onNotificationsFetched hides again.
     */
    override fun onNotificationFetchStarted() {
        findViewById<MaterialProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    /**
     * The toolbar's up arrow acts as the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
