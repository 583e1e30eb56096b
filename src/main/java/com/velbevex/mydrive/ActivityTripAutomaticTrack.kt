/*
 * Shows a trip in progress for one vehicle on a map, with its live speed and distance, and lets
 * the user pause, resume, end or cancel the trip. Loading starts when the map is ready: onMapReady
 * wraps the map and calls getCurrentTripInfo, whose response parses the device, fills the views,
 * places and centers the device, and then starts a world connection that listens only to that
 * device. From then on, onDeviceChanged refreshes the marker and the texts, a DRV+ alarm records
 * the start and starts the chronometer, and a DRV- alarm hands off to the trip edit screen through
 * tripEnded. The trip-ended broadcast also leads to tripEnded, and so does the server check in
 * onStart. The fields arvDevice, currentTrip and currentTripActions are lateinit and are first set
 * in getCurrentTripInfo, so any handler that reads them depends on that call having succeeded.
 */
package com.velbevex.mydrive

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.velbevex.arventosdk.VelbevexMapDelegate
import com.velbevex.arventosdk.map.VelbevexMap
import com.velbevex.arventosdk.models.ArvLocation
import com.velbevex.arventosdk.models.ArvMapObject
import com.velbevex.arventosdk.models.ArvMapType
import com.velbevex.mydrive.customviews.TripChronometer
import com.velbevex.mydrive.rest.model.ArvResponse
import com.velbevex.mydrive.rest.model.CurrentTripResponse
import com.velbevex.mydrive.rest.model.Trip
import com.velbevex.mydrive.rest.model.TripAction
import com.velbevex.mydrive.rest.retrofit.ApiClient
import com.velbevex.utils.ArvDeviceState
import com.velbevex.utils.ArvStateChecker
import com.velbevex.world.ArvAlarmListenerFilter
import com.velbevex.world.ArvDevice
import com.velbevex.world.ArvWorldState
import com.velbevex.world.VelbevexWorld
import com.velbevex.world.IVelbevexWorldListener
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

import java.lang.reflect.Modifier
import java.util.Calendar
import java.util.Date

import kotlinx.android.synthetic.main.activity_trip_automatic_track.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivityTripAutomaticTrack : ActivityBase(), IVelbevexWorldListener, OnMapReadyCallback,
    VelbevexMapDelegate, TripChronometer.OnChronometerListener {

    /**
     * Assigned in onMapReady before getCurrentTripInfo runs, because that call's response places
     * the device on this map.
     */
    private lateinit var velbevexMap: VelbevexMap
    lateinit var arvDevice: ArvDevice
    lateinit var currentTrip: Trip
    private lateinit var velbevexWorld: VelbevexWorld
    private lateinit var kmHUnit: String
    private var isVelbevexWorldInit = false
    private var mapLoaded = false
    /**
     * Stays null until the trip has started, either from a DRV+ alarm or restored from the server.
     * The chronometer and the distance text are skipped while it is null.
     */
    var startTripAction: TripAction? = null
    var tripWillStartDialog: MaterialDialog? = null
    lateinit var currentTripActions: ArrayList<TripAction>
    lateinit var mapChoices : List<String>
    /**
     * Index into mapChoices; the map dialog shows it as the checked item.
     */
    var selectedMapTypeIndex = 0
    private val tripEndedFilter = IntentFilter()
    /**
     * Registered in onStart and unregistered in onDestroy. It only receives intents with the
     * action added to tripEndedFilter in onCreate.
     */
    private val mTripEndedBroadcast = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            tripEnded()
        }
    }
    /**
     * The alarm callbacks are marshalled to the UI thread because they touch views, the dialog,
     * the trip state and the screen.
     */
    private val onTripStartListener = VelbevexWorld.AlarmListener { alarm ->
        runOnUiThread {
            // The null check makes a repeated DRV+ alarm a no-op. It also ignores the alarm when
            // the start action was already restored by getCurrentTripInfo, so the timeline never
            // gets two start actions.
            if (startTripAction == null) {
                startTripAction = TripAction()
                startTripAction!!.date = Date()
                startTripAction!!.pktType = "DRV+"
                startTripAction!!.odometer = alarm.odometer
                currentTripActions.add(startTripAction!!)
                // State 1 is running, matching the pause/play handler below.
                currentTrip.changeState(1)
                startChronometer()
                timelineView.setTripActions(currentTripActions)
                // Closes the non-cancelable "trip will start" dialog that getCurrentTripInfo shows
                // while it waits for the start alarm.
                if (tripWillStartDialog != null) tripWillStartDialog!!.dismiss()
            }
        }
    }
    private val onTripEndListener = VelbevexWorld.AlarmListener { alarm ->
        runOnUiThread {
            // Clears the progress that endTrip leaves showing after a successful stop request.
            hideProgress()
            tripEnded()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_automatic_track)
        tripEndedFilter.addAction(TRIP_ENDED_ACTION)
        deviceIconManager = DeviceIconManager(this)
        mapChoices = listOf(getString(
            R.string.menu_map_velbevex), getString(
            R.string.menu_map_google_map), getString(
            R.string.menu_map_google_satellite))
        kmHUnit = getString(R.string.kmHUnit)
        // This progress stays up until getCurrentTripInfo's callback hides it, or until an error
        // finishes the screen.
        showCommonProgress()
        initViews()
        velbevexWorld = VelbevexWorld.getInstance()
    }

    public override fun onStart() {
        super.onStart()
        registerReceiver(mTripEndedBroadcast, tripEndedFilter)
        // On the first start the map is not ready yet, so mapLoaded is false and the initial load
        // is left to onMapReady. On later starts, such as returning from the background, the
        // server is polled to catch a trip that ended in the meantime.
        if (mapLoaded) checkCurrentTripState()
    }

    /**
     * Left empty, so the back key does nothing; the screen closes only through tripEnded, a
     * successful cancelTrip or an error path.
     */
    override fun onBackPressed() {
    }

    private fun initViews() {
        (supportFragmentManager.findFragmentById(R.id.tripMap) as SupportMapFragment?)!!.getMapAsync(this)
        stopButton.setOnClickListener { MaterialDialog.Builder(this)
            .content(R.string.doYouWantToEndTrip)
            .positiveText(getString(R.string.commonYes))
            .cancelable(true)
            .onPositive { dialog, which ->
                endTrip()
                dialog.dismiss()
            }
            .show() }
        // Any other state, for example before the trip has started, leaves the button without
        // effect.
        pausePlayButton.setOnClickListener {
            // trip state 1: running, 2: paused
            when (currentTrip.state) {
                1 -> pauseTrip()
                2 -> resumeTrip()
                else -> {
                }
            }
        }
        mapSelectionButton.setOnClickListener {
            MaterialDialog.Builder(this)
                .title(R.string.menu_map)
                .items(mapChoices)
                .widgetColorRes(R.color.commonBlue)
                .itemsCallbackSingleChoice(selectedMapTypeIndex) { dialog, itemView, which, text ->
                    when (which) {
                        // The list order must match mapChoices built in onCreate.
                        0 -> velbevexMap.setMapType(ArvMapType.Velbevex)
                        // Index 2 selects the hybrid type, which the "satellite" label in
                        // mapChoices stands for.
                        1 -> velbevexMap.setMapType(ArvMapType.GoogleMap)
                        2 -> velbevexMap.setMapType(ArvMapType.GoogleHybrid)
                    }
                    // Stored so the dialog preselects the current choice the next time it opens;
                    // returning true accepts the selection.
                    selectedMapTypeIndex = which
                    true
                }
                .show()
        }
        mapSelectionButton.alpha = 0.8f
        // The paused layout switches this filter to black; the white filter here is the look for
        // the running state.
        pausePlayButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY)
        stopButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY)
    }

    private fun pauseTrip() {
        showCommonProgress()
        // Only a successful server reply changes the UI and the state. The DRVP action goes to the
        // timeline view alone; currentTripActions is not changed here.
        repository.apiService.pauseTrip(getSessionId(), currentTrip.tripId)
            .enqueue(object : Callback<ArvResponse> {
                override fun onResponse(
                    call: Call<ArvResponse>,
                    response: Response<ArvResponse>
                ) {
                    if (checkServerError(response)) {
                        setTripPausedLayoutChanges()
                        currentTrip.changeState(2)
                        val tripAction = TripAction()
                        tripAction.pktType = "DRVP"
                        tripAction.date = Calendar.getInstance().time
                        timelineView.addTripAction(tripAction)
                    } else {
                        showCommonErrorToast()
                        // Falls back to a fixed message when the body or its Error part is
                        // missing, so Crashlytics always gets a non-null text.
                        val errorString = response.body()?.Error?.errorString ?: "Pause trip error"
                        FirebaseCrashlytics.getInstance().recordException(Throwable(errorString))
                    }
                    hideProgress()
                }

                override fun onFailure(call: Call<ArvResponse>, t: Throwable) {
                    showCommonErrorToast()
                    hideProgress()
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            })
    }

    /**
     * Turns the screen to the paused look. The paused layout is made visible in onStart so the
     * slide-in can be seen, and the button becomes a play icon tinted black on a white background.
     */
    private fun setTripPausedLayoutChanges() {
        YoYo.with(Techniques.SlideInRight).duration(300)
            .onStart {
                tripPausedLayout.visibility = View.VISIBLE
                pausePlayButton.setImageResource(R.drawable.baseline_play_arrow_white_24)
                pausePlayButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#ffffff"))
                pausePlayButton.setColorFilter(ContextCompat.getColor(
                    baseContext, R.color.commonBlack), PorterDuff.Mode.MULTIPLY)
            }
            .playOn(tripPausedLayout)
    }

    /**
     * The reverse of setTripPausedLayoutChanges. The views change in onEnd so the paused layout
     * finishes sliding out before it is hidden, and the button goes back to a white pause icon on
     * black.
     */
    private fun setTripPlayingLayoutChanges() {
        YoYo.with(Techniques.SlideOutRight).duration(300)
            .onEnd {
                tripPausedLayout.visibility = View.GONE
                pausePlayButton.setImageResource(R.drawable.baseline_pause_white_24)
                pausePlayButton.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(
                    baseContext, R.color.commonBlack))
                pausePlayButton.setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY)
            }
            .playOn(tripPausedLayout)
    }

    /**
     * Mirrors pauseTrip: on success the state goes back to 1 and a DRVR action is added to the
     * timeline. On a server error only the exception is recorded, with no toast.
     */
    private fun resumeTrip() {
        val call = repository.apiService.resumeTrip(getSessionId(), currentTrip.tripId)
        showCommonProgress()
        call.enqueue(object : Callback<ArvResponse> {
            override fun onResponse(
                call: Call<ArvResponse>,
                response: Response<ArvResponse>
            ) {
                if (checkServerError(response)) {
                    setTripPlayingLayoutChanges()
                    currentTrip.changeState(1)
                    val tripAction = TripAction()
                    tripAction.pktType = "DRVR"
                    tripAction.date = Calendar.getInstance().time
                    timelineView.addTripAction(tripAction)
                } else {
                    val errorString = response.body()?.Error?.errorString ?: "Resume trip error"
                    FirebaseCrashlytics.getInstance().recordException(Throwable(errorString))
                }
                hideProgress()
            }

            override fun onFailure(call: Call<ArvResponse>, t: Throwable) {
                showCommonErrorToast()
                hideProgress()
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        })
    }

    /**
     * A successful stop request does not close the screen. The progress is left showing, and
     * onTripEndListener is the handler that hides it and moves on to tripEnded.
     */
    fun endTrip() {
        showCommonProgress()
        repository.apiService.stopTrip(getSessionId(), currentTrip.tripId)
            .enqueue(object : Callback<ArvResponse> {
                override fun onResponse(
                    call: Call<ArvResponse>,
                    response: Response<ArvResponse>
                ) {
                    if (!checkServerResponseShowErrorDialog(response))
                    {
                        hideProgress()
                        showCommonErrorToast()
                        FirebaseCrashlytics.getInstance().recordException(Throwable(response.body()?.Error?.errorString ?: "End trip error"))
                    }
                }

                override fun onFailure(call: Call<ArvResponse>, t: Throwable) {
                    showCommonErrorToast()
                    hideProgress()
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            })
    }

    /**
     * Used from the "trip will start" dialog. On success the screen simply finishes without
     * opening the edit screen. On any error the dialog, which its negative button already
     * dismissed, is shown again so the user can retry.
     */
    fun cancelTrip() {
        showCommonProgress()
        repository.apiService.cancelTrip(getSessionId(), currentTrip.tripId)
            .enqueue(object : Callback<ArvResponse> {
                override fun onResponse(
                    call: Call<ArvResponse>,
                    response: Response<ArvResponse>
                ) {
                    hideProgress()
                    if (checkServerResponseShowErrorDialog(response))
                        finish()
                    else
                    {
                        showCommonErrorToast()
                        FirebaseCrashlytics.getInstance().recordException(Throwable(response.body()?.Error?.errorString ?: "Cancel trip error"))
                        tripWillStartDialog?.show()
                    }
                }

                override fun onFailure(call: Call<ArvResponse>, t: Throwable) {
                    showCommonErrorToast()
                    hideProgress()
                    FirebaseCrashlytics.getInstance().recordException(t)
                    tripWillStartDialog?.show()
                }
            })
    }

    /**
     * Initial load, called once from onMapReady. Any error, including a missing record or a device
     * that fails to parse, goes to onGetCurrentTripInfoError, which closes the screen.
     */
    private fun getCurrentTripInfo() {
        repository.apiService.getCurrentTrip(getSessionId())
            .enqueue(object : Callback<CurrentTripResponse?> {
                override fun onResponse(
                    call: Call<CurrentTripResponse?>,
                    response: Response<CurrentTripResponse?>
                ) {
                    if (checkServerResponseShowErrorDialog(response)) {
                        val currentTripResp = response.body()!!.record

                        if (currentTripResp == null) {
                            onGetCurrentTripInfoError(Throwable("Current trip is null"))
                            return
                        }

                        val device = parseDevice(currentTripResp.arvDevice)
                        if (device != null) {
                            arvDevice = device
                            currentTrip = currentTripResp.trip
                            currentTripActions = currentTripResp.tripActions
                            // If the trip already started, the start action and the pause state
                            // are restored from the server's actions. Otherwise a dialog offering
                            // only cancellation blocks the screen until the DRV+ alarm dismisses
                            // it.
                            if (currentTripResp.isTripStartedAutomatically()) {
                                startTripAction = currentTripResp.getTripStartTripAction()
                                checkTripState(currentTripActions)
                                startChronometer()
                                timelineView.setTripActions(currentTripActions)
                            } else {
                                tripWillStartDialog = MaterialDialog.Builder(this@ActivityTripAutomaticTrack)
                                    .title(R.string.tripWillStartInfo)
                                    .iconRes(R.drawable.info_popup)
                                    .negativeText(getString(R.string.cancelTrip))
                                    .cancelable(false)
                                    .onNegative { dialog, which ->
                                        cancelTrip()
                                        dialog.dismiss()
                                    }
                                    .show()
                            }
                            // The order here matters. fillViews reads arvDevice. addDeviceToMap
                            // creates the map object that setMapCenter then casts. The world
                            // starts last, so alarms and device updates arrive only after
                            // currentTrip and currentTripActions are set.
                            fillViews(currentTrip)
                            addDeviceToMap()
                            velbevexMap.setMapCenter(
                                arvDevice.mapObject as ArvLocation, 15, false
                            )
                            setVelbevexWorld(device)
                        } else onGetCurrentTripInfoError(Throwable("Device is null"))
                    } else {
                        val errorString = response.body()?.Error?.errorString ?:"Get current trip info"
                        onGetCurrentTripInfoError(Throwable(errorString))
                    }
                    hideProgress()
                }

                override fun onFailure(call: Call<CurrentTripResponse?>, t: Throwable) {
                    onGetCurrentTripInfoError(t)
                    hideProgress()
                }
            })
    }

    /**
     * Runs on later onStart calls. A missing record means the server no longer has a current trip,
     * so the trip is treated as ended. A network failure is ignored and the screen stays as it is.
     */
    private fun checkCurrentTripState() {
        repository.apiService.getCurrentTrip(getSessionId())
            .enqueue(object : Callback<CurrentTripResponse?> {
                override fun onResponse(
                    call: Call<CurrentTripResponse?>,
                    response: Response<CurrentTripResponse?>
                ) {
                    if (checkServerError(response)) {
                        val currentTripResp = response.body()!!.record
                        val tripStartedProbably = currentTripResp == null
                        if (tripStartedProbably) {
                            tripEnded()
                            return
                        }
                        currentTripActions = currentTripResp!!.tripActions
                        // For example, the actions [DRV+, DRVP, DRVR, DRV-] contain DRV-, so the
                        // trip counts as ended.
                        val tripEnded = currentTripActions.any { ta -> ta.pktType == "DRV-" }
                        if (tripEnded) tripEnded()
                    }
                }

                override fun onFailure(call: Call<CurrentTripResponse?>, t: Throwable) {}
            })
    }

    fun fillViews(trip: Trip) {
        plateTextView.text = arvDevice.plate
        brandModelFuelTextView.text = ArvUtils.getArvDeviceBrandModelFuelLabel(arvDevice, baseContext)
        setTripTypeLayout(trip.tripType)
        updateDistanceTextView()
        updateSpeedTextView()
    }

    /**
     * Limits the world connection to this single device: listening to all devices is turned off
     * and only its node id is listened to.
     */
    fun setVelbevexWorld(device: ArvDevice) {
        val nodes = ArrayList<String>()
        nodes.add(device.nodeId)
        val availableDevices = HashMap<String, ArvDevice>()
        availableDevices[device.nodeId] = device
        velbevexWorld.setParsedDevices(availableDevices)
        velbevexWorld.settings.setListenAllDevices(false)
        velbevexWorld.settings.setListenedDevicesNodes(nodes)
        startVelbevexWorld()
        isVelbevexWorldInit = true
    }

    fun startChronometer() {
        if (startTripAction != null) {
            // The base is the start time in epoch milliseconds taken from the start action. A
            // start action without a date would throw here.
            chronometerView.base = startTripAction!!.date!!.time
            chronometerView.start()
            chronometerView.setChronometerListener(this)
        }
    }

    /**
     * Each chronometer tick refreshes the timeline so its elapsed-time display keeps moving.
     */
    override fun onTick(passedTimeInSeconds: Long) {
        timelineView.updateTimeline()
    }

    fun updateSpeedTextView() {
        // The speed is truncated, not rounded: 57.8 becomes "57" followed by the unit text.
        speedTextView.text = ArvUtils.getResizedSpannable(arvDevice.speed.toInt().toString() + kmHUnit, kmHUnit, 0.5f)
    }

    fun updateDistanceTextView() {
        // The distance is the current odometer minus the odometer at the start alarm, for example
        // 12345.6 − 12300.2 = 45.4. Before the trip starts, the text is left unchanged.
        if (startTripAction != null) distanceTextView.text = ArvUtils.getResizedKilometerSpannable(
            ArvUtils.formatDouble(arvDevice.odometer - startTripAction!!.odometer)
        )
    }

    /**
     * Each DRVP adds one and each DRVR subtracts one, so any nonzero total counts as paused. For
     * example, [DRV+, DRVP, DRVR, DRVP] gives 1 (paused) and [DRVP, DRVR] gives 0 (running).
     */
    fun checkTripState(tripActions: ArrayList<TripAction>) {
        var stopCount = 0
        for (action in tripActions) {
            if (action.pktType == "DRVP") stopCount++ else if (action.pktType == "DRVR") stopCount--
        }
        val tripPaused = stopCount != 0
        if (tripPaused) {
            setTripPausedLayoutChanges()
            currentTrip.changeState(2)
        } else {
            currentTrip.changeState(1)
        }
    }

    private fun setTripTypeLayout(tripType: Int) {
        // The cast below requires the container's background to be a GradientDrawable. An unknown
        // trip type leaves the layout unchanged.
        val bgShape = tripTypeContainerLayout.background
        val tripTypeInfo = ArvUtils.getTripTypeResource(tripType)
        if (tripTypeInfo != null) {
            (bgShape as GradientDrawable).setColor(ContextCompat.getColor(baseContext, tripTypeInfo.colorResourceId))
            tripTypeButton.setText(tripTypeInfo.textResourceId)
            tripTypeButton.setIconResource(tripTypeInfo.iconResourceId)
        }
    }

    /**
     * Common exit for every load failure: it shows a toast, records the throwable and closes the
     * screen.
     */
    fun onGetCurrentTripInfoError(throwable: Throwable) {
        showCommonErrorToast()
        FirebaseCrashlytics.getInstance().recordException(throwable)
        finish()
    }

    /**
     * Registers this activity for world callbacks, then adds one alarm listener filtered to DRV+
     * and one filtered to DRV-. onDestroy removes all of them.
     */
    private fun startVelbevexWorld() {
        velbevexWorld = VelbevexWorld.getInstance()
        velbevexWorld.addListener(this)
        velbevexWorld.start()
        velbevexWorld.addOnAlarmListener(onTripStartListener,
            ArvAlarmListenerFilter().setPktTypes("DRV+").build())
        velbevexWorld.addOnAlarmListener(onTripEndListener,
            ArvAlarmListenerFilter().setPktTypes("DRV-").build())
    }

    private fun tripEnded() {
        // The trip id is read from currentTrip, so this needs getCurrentTripInfo to have
        // succeeded. The intent is started with its parent stack, and this screen finishes instead
        // of staying behind it.
        val intent = Intent(this, ActivityTripEdit::class.java)
        intent.putExtra(ArvUtils.INTENT_EXTRA_KEY_TRIP_ID, currentTrip.tripId)
        val resultPendingIntent = TaskStackBuilder.create(baseContext)
            .addNextIntentWithParentStack(intent)
        resultPendingIntent.startActivities()
        finish()
    }

    override fun onPause() {
        super.onPause()
        // The chronometer is paused while the screen is hidden and resumed in onResume.
        chronometerView.stop()
    }

    override fun onResume() {
        super.onResume()
        chronometerView.resume()
    }

    public override fun onDestroy() {
        super.onDestroy()
        // This stops the world connection and removes this screen and both alarm listeners, so no
        // callback reaches a destroyed activity.
        velbevexWorld.stop()
        velbevexWorld.removeListener(this)
        velbevexWorld.removeOnAlarmListeners(onTripEndListener, onTripStartListener)
        unregisterReceiver(mTripEndedBroadcast)
    }

    /**
     * These world callbacks only log and do not change the trip or the views.
     */
    override fun onStateChange(state: ArvWorldState?) {
        Log.d("ArvWorldState>", state.toString())
    }

    override fun onConnectionClosed() {
        Log.d("ArvWorldState>", "onConnectionClosed")
    }

    override fun onDoubleLogin(ip: String?) {
        Log.d("ArvWorldState>", "onDoubleLogin")
    }

    // Map implements
    override fun onMapReady(googleMap: GoogleMap?) {
        // Without a map the screen cannot show anything, so it reports the error and closes.
        if (googleMap == null) {
            showCommonErrorToast()
            FirebaseCrashlytics.getInstance().recordException(Throwable("Google Map is null"))
            finish()
            return
        }
        mapLoaded = true
        velbevexMap = VelbevexMap(googleMap, this, null, baseContext)
        getCurrentTripInfo()
        // The padding is based on viewBottom's on-screen rectangle: its left edge as left padding
        // and its height as bottom padding, so the map content avoids the bottom panel.
        setMapPadding(googleMap)
    }

    private fun setMapPadding(googleMap: GoogleMap) {
        val outRect = Rect()
        viewBottom.getGlobalVisibleRect(outRect)
        googleMap.setPadding(outRect.left, 0, 0, outRect.height())
    }

    /**
     * Map interaction callbacks are not used on this screen and do nothing.
     */
    override fun velbevexMapOnMapObjectSelected(mapObject: ArvMapObject) {}
    override fun velbevexMapOnMapObjectDeselected(mapObject: ArvMapObject?) {}
    override fun velbevexMapOnMapSingleTapped(location: ArvLocation) {}
    override fun velbevexMapOnMapLongPressed(location: ArvLocation) {}
    override fun velbevexMapShowCurrenLocationPressed(isLocationSuccess: Boolean, isGpsEnable: Boolean, location: Location) {}
    /**
     * updateDeviceMapObject creates the device's map object if it is missing, so it must run
     * before the object is added to the devices layer.
     */
    fun addDeviceToMap() {
        updateDeviceMapObject(arvDevice)
        velbevexMap.addMapObject(arvDevice.mapObject as ArvMapObject, ArvUtils.DEVICES_LAYER)
    }

    /**
     * The parameter shadows the field, but updateSpeedTextView and updateDistanceTextView read the
     * field arvDevice, not this parameter.
     */
    override fun onDeviceChanged(arvDevice: ArvDevice?) { // Update device icon on map
        if (arvDevice == null) return
        runOnUiThread {
            updateDeviceMapObject(arvDevice)
            velbevexMap.setMapCenter(arvDevice.mapObject as ArvLocation, -1, true)
            updateSpeedTextView()
            updateDistanceTextView()
        }
    }

    /**
     * Gson skips final, transient, static and private fields, so only the device's other fields
     * are filled from the JSON. Dates use the server format. Any exception is recorded and null is
     * returned, which the caller reports as "Device is null".
     */
    fun parseDevice(deviceJsonObject: JsonObject?): ArvDevice? {
        if (deviceJsonObject == null) return null

        val gson = GsonBuilder()
            .setDateFormat(ApiClient.SERVER_DATE_FORMAT)
            .excludeFieldsWithModifiers(
                Modifier.FINAL,
                Modifier.TRANSIENT,
                Modifier.STATIC,
                Modifier.PRIVATE)
            .create()
        try { // reflect device from json response
            val device = gson.fromJson(deviceJsonObject, ArvDevice::class.java)
            device.init(velbevexWorld.settings)

            val stateChecker = ArvStateChecker(VelbevexWorld.getInstance().settings)
            // The device state is computed from the GPS flag, speed, ignition, idling and date,
            // and stored as the enum's ordinal.
            val stateResult = stateChecker.Check(
                device.isNoGPS,
                device.speed,
                device.deviceIgnition,
                device.deviceIdling,
                device.date
            )
            device.setState(stateResult.ordinal)
            return device
        } catch (ex: Exception) {
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
        return null
    }

    private lateinit var deviceIconManager: DeviceIconManager
    /**
     * The map object is created once per device and then reused. Position, title and course are
     * refreshed on every call, and the course marker is shown only while the state is Moving.
     */
    fun updateDeviceMapObject(arvDevice: ArvDevice) {
        val mapObject: ArvMapObject
        if (arvDevice.mapObject == null) {
            mapObject = ArvMapObject(arvDevice.nodeId, 0.5f)
            mapObject.setCourseIconBitmap(deviceIconManager.deviceCourseBitmap)
            arvDevice.mapObject = mapObject
        }
        else mapObject = arvDevice.mapObject!! as ArvMapObject

        mapObject.setCoordinate(arvDevice.latitude, arvDevice.longitude)
        mapObject.updateTitle(arvDevice.label)
        mapObject.course = arvDevice.course
        mapObject.setCourseMarkerVisibility(arvDevice.state == ArvDeviceState.Moving)
        mapObject.setIconBitmap(deviceIconManager.getDeviceIconImage(arvDevice))
        // The icon was already set above; this branch also records the current state as lastState,
        // so the next change can be detected.
        if (arvDevice.lastState != arvDevice.state) {
            mapObject.setIconBitmap(deviceIconManager.getDeviceIconImage(arvDevice))
            arvDevice.lastState = arvDevice.state
        }
    }
}
