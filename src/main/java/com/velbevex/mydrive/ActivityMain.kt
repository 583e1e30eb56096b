/*
 * Runs the main dashboard screen, where the user picks a device and a date range and the screen
 * fetches dashboard info for that pair from the API to fill a chart, a distance and time panel,
 * and a brand and model label. Device and date selection both lead into getDashboardInfo, which
 * reads currentSelectedDevice and the dates held by dateSelectorView, and cancels any request
 * still in flight before it starts a new one. A toolbar badge shows the unread notification count
 * while the activity is started. Logging out goes from the drawer to a confirmation dialog and an
 * API call, then always to local logout and a broadcast.
 */
package com.velbevex.mydrive

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.velbevex.mydrive.customviews.DateSelectorView
import com.velbevex.mydrive.customviews.DeviceSelectorView
import com.velbevex.mydrive.customviews.MainChartView
import com.velbevex.mydrive.customviews.MainDistanceTimeView
import com.velbevex.mydrive.notification.ArvNotificationManager
import com.velbevex.mydrive.notification.NotificationListener
import com.velbevex.mydrive.rest.model.ArvResponse
import com.velbevex.mydrive.rest.model.DashboardInfoResponse
import com.velbevex.mydrive.rest.model.GetDashboardInfoRequest
import com.velbevex.mydrive.rest.model.UserDevice
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivityMain : ActivityBase(), NavigationView.OnNavigationItemSelectedListener,
        DeviceSelectorView.DeviceSelectedListener, NotificationListener, DateSelectorView.DateSelectedListener {

    /**
     * Holds the latest dashboard request so the next one can cancel it; it stays uninitialized
     * until the first fetch, which is why the cancel is guarded by isInitialized.
     */
    lateinit var getDashboardInfoCall: Call<DashboardInfoResponse>
    /**
     * Stays null until a default device is found or the user picks one, and getDashboardInfo does
     * nothing while it is null.
     */
    private var currentSelectedDevice: UserDevice? = null
    /**
     * Nullable because the options menu is inflated after onStart may already have asked for a
     * count update, so an early update is simply skipped and onCreateOptionsMenu repeats it.
     */
    private var notificationCountTextView: TextView? = null
    private lateinit var dateSelectorView: DateSelectorView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        initViews()

        // initViews must run first because it assigns the lateinit dateSelectorView, so calling
        // this earlier would throw UninitializedPropertyAccessException.
        dateSelectorView.selectDefaultDate()
    }

    private fun initViews() {
        findViewById<Toolbar>(R.id.toolbar).title = ""
        setSupportActionBar(findViewById(R.id.toolbar))

        val drawerToggle = ActionBarDrawerToggle(
                this, // host Activity
                findViewById(R.id.drawer_layout), // DrawerLayout object
                findViewById(R.id.toolbar), // nav drawer image to replace 'Up' caret
                R.string.navigationDrawerOpen, // "open drawer" description for accessibility
                R.string.navigationDrawerClose // "close drawer" description for accessibility
        )

        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(drawerToggle)
        // Makes the toggle icon match the drawer's current open or closed state.
        drawerToggle.syncState()

        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener(this)

        findViewById<DeviceSelectorView>(R.id.deviceSelectorView).setOnItemClickListener(this)

        findViewById<MaterialButton>(R.id.selectorPlateTextView).setOnClickListener {
            findViewById<DeviceSelectorView>(R.id.deviceSelectorView).show()
        }

        findViewById<MaterialButton>(R.id.newTripButton).setOnClickListener {
            val intent = Intent(this, ActivityTripStart::class.java)
            startActivity(intent)
        }

        findViewById<MaterialButton>(R.id.tripListButton).setOnClickListener {
            val intent = Intent(this, ActivityTripList::class.java)
            startActivity(intent)
        }

        // Passing this as the listener sends date picks back through onDateSelected.
        dateSelectorView = DateSelectorView(this, findViewById(R.id.selectorDateTextView), this,
                supportFragmentManager)

        // With no default device the plate button keeps its layout text, and nothing is fetched
        // until a device is chosen.
        val userDefaultDevice = repository.getUserDefaultDevice()
        if (userDefaultDevice != null) {
            findViewById<MaterialButton>(R.id.selectorPlateTextView).text = userDefaultDevice.devicePlate
            currentSelectedDevice = userDefaultDevice
        }

        setNavigationBarUserInfo()
    }

    override fun onDeviceSelected(device: UserDevice) {
        currentSelectedDevice = device
        findViewById<MaterialButton>(R.id.selectorPlateTextView).text = device.devicePlate
        getDashboardInfo()
    }

    /**
     * The dates passed in are not used here, because getDashboardInfo reads selectedStartDate and
     * selectedEndDate from dateSelectorView.
     */
    override fun onDateSelected(startDate: Date, endDate: Date) {
        getDashboardInfo()
    }

    /**
     * Paired with addListener in onStart, so badge updates only arrive while the activity is
     * visible.
     */
    override fun onStop() {
        super.onStop()
        ArvNotificationManager.removeListener(this)
    }

    override fun onStart() {
        super.onStart()
        // The count is read again on start because updates sent while the activity was stopped
        // were not received.
        ArvNotificationManager.addListener(this)
        updateNotificationCount(ArvNotificationManager.unreadNotificationCount)
    }

    private fun getDashboardInfo() {
        currentSelectedDevice?.let {
            findViewById<MainChartView>(R.id.mainChartView).showProgress()

            findViewById<MainDistanceTimeView>(R.id.mainDistanceTimeView).showLoading()

            // Cancelling stops a slower, older response from overwriting the views with data for a
            // previous device or date range.
            if (::getDashboardInfoCall.isInitialized) {
                getDashboardInfoCall.cancel()
            }

            // The request carries the device's nodeId and both selected dates, converted to the
            // server's date string format.
            getDashboardInfoCall = repository.apiService.getDashboardInfo(getSessionId(),
                    GetDashboardInfoRequest(it.nodeId,
                            ArvUtils.convertDateToServerString(dateSelectorView.selectedStartDate),
                            ArvUtils.convertDateToServerString(dateSelectorView.selectedEndDate)))
            getDashboardInfoCall.enqueue(object : Callback<DashboardInfoResponse> {
                override fun onResponse(call: Call<DashboardInfoResponse>, response: Response<DashboardInfoResponse>) {
                    findViewById<MainChartView>(R.id.mainChartView).hideProgress()
                    findViewById<MainDistanceTimeView>(R.id.mainDistanceTimeView).hideProgress()

                    // A true result is taken as success; the body is then assumed to be non-null,
                    // and the !! throws if it is not.
                    if (response.checkServerError()) {
                        val dashboardInfoResponse = response.body()!!
                        // If record is null, progress is still hidden but the views keep whatever
                        // data they showed before.
                        dashboardInfoResponse.record?.apply {
                            findViewById<MainChartView>(R.id.mainChartView).setData(tripSummary!!)
                            // Both distances are truncated to whole numbers, so for example 12.8
                            // is shown as 12.
                            findViewById<MainDistanceTimeView>(R.id.mainDistanceTimeView).setData(totalDuration,
                                    totalDistance.toInt(), districtDistance.toInt())

                            findViewById<TextView>(R.id.mainDeviceBrandModelTextView).text =
                                    ArvUtils.getDeviceBrandModelFuelLabel(baseContext, vehicleBrand, vehicleModel,
                                            fuelTypeId)
                        }
                    } else {
                        // The server's own error string is logged when the body has one, and
                        // otherwise a fixed message is used.
                        FirebaseCrashlytics.getInstance()
                                .recordException(Throwable(response.body()?.Error?.errorString
                                        ?: "Get dashboard info error"))
                        showCommonErrorToast()
                    }
                }

                override fun onFailure(call: Call<DashboardInfoResponse>, t: Throwable) {
                    // A call cancelled for a newer request leaves that one's progress and data.
                    if (call.isCanceled) return
                    showCommonErrorToast()
                    findViewById<MainChartView>(R.id.mainChartView).hideProgress()
                    findViewById<MainDistanceTimeView>(R.id.mainDistanceTimeView).hideProgress()
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            })
        }
    }

    private fun showLogoutPrompt() {
        MaterialDialog.Builder(this)
                .content(getString(R.string.logoutText))
                .positiveText(android.R.string.yes)
                .negativeText(android.R.string.no)
                .cancelable(true)
                .onPositive { dialog, _ ->
                    sendLogoutRequest()
                    dialog.dismiss()
                }
                .onNegative { dialog, _ -> dialog.dismiss() }
                .show()
    }

    /**
     * Both callbacks end in logout, so the local session is cleared whether or not the server call
     * succeeds.
     */
    private fun sendLogoutRequest() {
        showCommonProgress()

        repository.apiService.logout(getSessionId())
                .enqueue(object : Callback<ArvResponse> {
                    override fun onResponse(call: Call<ArvResponse>, response: Response<ArvResponse>) {
                        logout(response)
                    }

                    override fun onFailure(call: Call<ArvResponse>, t: Throwable) {
                        logout(null)
                        FirebaseCrashlytics.getInstance().recordException(t)
                    }
                })
    }

    /**
     * A null response means the network call failed; only a non-null server error shows a toast
     * and is logged. The local logout and the broadcast happen in every case.
     */
    private fun logout(logoutResponse: Response<ArvResponse>?) {
        hideProgress()
        repository.logout()
        if (logoutResponse != null && !logoutResponse.checkServerError()) {
            showCommonErrorToast()
            FirebaseCrashlytics.getInstance()
                    .recordException(Throwable(logoutResponse.body()?.Error?.errorString ?: "Logout error"))
        }
        sendLogoutBroadcast()
    }

    /**
     * Back closes the open drawer first, then the visible device selector, and only after that
     * falls through to the default behaviour.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        } else if (findViewById<DeviceSelectorView>(R.id.deviceSelectorView).isVisible) {
            findViewById<DeviceSelectorView>(R.id.deviceSelectorView).hide()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)

        // The click listener is set on the custom action view, which handles taps itself, so the
        // notification list opens from here.
        menu.findItem(R.id.actionNotifications).actionView.apply {
            notificationCountTextView = findViewById<TextView>(R.id.notificationCountTextView)

            setOnClickListener {
                val intent = Intent(this@ActivityMain, ActivityNotificationList::class.java)
                startActivity(intent)
            }
        }

        updateNotificationCount(ArvNotificationManager.unreadNotificationCount)

        return true
    }

    private fun setNavigationBarUserInfo() {
        repository.currentUser?.also {
            // Index 0 is the drawer's first header view, where the user's name and email are
            // shown.
            findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).apply {
                findViewById<TextView>(R.id.navBarUsernameSurname).text = it.nameSurname
                findViewById<TextView>(R.id.navBarUserEmail).text = it.email
            }
        }
    }

    /**
     * Fetch start and finish change nothing on this screen; the badge follows onNotificationUpdate
     * alone.
     */
    override fun onNotificationFetchStarted() {

    }

    override fun onNotificationsFetched() {

    }

    /**
     * runOnUiThread posts the view change to the main thread, so this can be called from any
     * thread. For example, a count of 0 hides the badge, 5 shows "5" and 12 shows "9+".
     */
    private fun updateNotificationCount(notificationCount: Int) {
        runOnUiThread {
            notificationCountTextView?.also {
                if (notificationCount == 0) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    it.text = if (notificationCount > 9) "9+" else notificationCount.toString()
                }
            }
        }
    }

    override fun onNotificationUpdate(unreadCount: Int) {
        updateNotificationCount(unreadCount)
    }

    /**
     * The drawer is closed and true is returned for every item, including ids not matched below.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.navProfile -> {
                val intent = Intent(this, ActivityProfile::class.java)
                startActivity(intent)
            }
            R.id.navTripList -> {
                val intent = Intent(this, ActivityTripList::class.java)
                startActivity(intent)
            }
            R.id.navAbout -> {
                val intent = Intent(this, ActivityAbout::class.java)
                startActivity(intent)
            }
            R.id.navLogout -> {
                showLogoutPrompt()
            }
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
        return true
    }
}
