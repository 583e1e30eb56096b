/*
 * Fetches the recorded points of one trip, draws them on a map and replays them as a moving car
 * marker. onCreate parses the trip from the intent and wires the controls, and asks the map
 * fragment for its map. onMapReady wraps the map in historyMap and only then calls getTripHistory,
 * which needs that map. The response is filtered and time-shifted into allHistoryPoints, which
 * sizes the seek bar and feeds drawMapObjects and the camera fit. During playback a Timer posts to
 * the UI thread, where nextPlayPoint advances the shared lastHistoryPointIndex and
 * gotoHistoryPoint moves the car.
 */
package com.velbevex.mydrive

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.RadioGroup
import android.widget.SeekBar

import com.velbevex.arventosdk.VelbevexMapDelegate
import com.velbevex.arventosdk.map.VelbevexMap
import com.velbevex.arventosdk.models.ArvLocation
import com.velbevex.arventosdk.models.ArvMapObject
import com.velbevex.arventosdk.models.ArvPolyline
import com.velbevex.mydrive.customviews.CustomInfoWindowAutoHistory
import com.velbevex.mydrive.rest.model.GetTripHistoryRequest
import com.velbevex.mydrive.rest.model.Trip
import com.velbevex.mydrive.rest.model.history.HistoryData
import com.velbevex.mydrive.rest.model.history.HistoryResponse
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson

import java.util.Date
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask

import kotlin.math.pow
import kotlin.math.sqrt

import kotlinx.android.synthetic.main.activity_trip_map_history.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Serves as both the Google Maps ready callback and the VelbevexMapDelegate, so map readiness,
 * taps and object selections from the wrapper all arrive in this activity.
 */
class ActivityTripMapHistory : ActivityBase(), OnMapReadyCallback, VelbevexMapDelegate {

    private lateinit var historyMapView: SupportMapFragment
    private lateinit var currentTrip: Trip

    /**
     * Set on play, cleared on pause and stop; it decides whether a speed change has to restart the
     * timer.
     */
    private var isPlaying: Boolean = false
    /**
     * Tick period in milliseconds; it stays 1000 until a speed is picked.
     */
    private var timeInterval = 1000
    /**
     * Created only when playback starts, so the stop, speed and destroy paths check isInitialized
     * before touching it.
     */
    lateinit var timer: Timer
    /**
     * Index into allHistoryPoints of the point on screen; nextPlayPoint advances it, the seek bar
     * sets it, stop rewinds it, and gotoHistoryPoint copies it to the seek bar.
     */
    private var lastHistoryPointIndex = 0
    private lateinit var historyCar: ArvMapObject
    /**
     * An invisible marker whose only job is to carry the info window for whichever history point
     * is selected or tapped.
     */
    private lateinit var transparentMapObject: ArvMapObject
    private lateinit var speedPopupContainerView: View
    private lateinit var playSpeedPopupWindow: PopupWindow
    private lateinit var speedPopupRadioGroup: RadioGroup
    private lateinit var arvPolyline: ArvPolyline
    private val polylinePointLocations: ArrayList<ArvLocation> = arrayListOf()
    private val stoppedPoints: ArrayList<HistoryData> = arrayListOf()


    /**
     * Empty until the history arrives, which the tap and stop handlers test before using it.
     */
    private var allHistoryPoints: ArrayList<HistoryData> = arrayListOf()
    private val alarmHash = HashMap<String, ArrayList<HistoryData>>()
    private lateinit var historyMap: VelbevexMap
    /**
     * Maps a marker back to its data point; a missing key yields null, and then no info window is
     * shown.
     */
    private val mapObjectsHash = HashMap<ArvMapObject, HistoryData>()
    private val stoppedMapObjectList = ArrayList<ArvMapObject>()

    private val addedMapObjectList = ArrayList<ArvMapObject>()
    private val removedMapObjectList = ArrayList<ArvMapObject>()
    private lateinit var historyResponse: HistoryResponse

    private lateinit var historyCall: Call<HistoryResponse>


    companion object {
        // Layer indices passed to VelbevexMap when adding or removing objects.
        private const val POLYLINE_LAYER = 0

        private const val MARKERS_LAYER = 1

        private const val POLYLINE_WIDTH_IN_DP = 5


        private const val START_FINISH_ICON_WIDTH_HEIGHT_IN_DP = 30
        private const val CAR_ICON_WIDTH_HEIGHT_IN_DP = 40
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_map_history)
        // The key is named for a trip id, but the value is read as a whole Trip in JSON form.
        val jsonString = intent.getStringExtra(ArvUtils.INTENT_EXTRA_KEY_TRIP_ID)
        currentTrip = Gson().fromJson(jsonString, Trip::class.java)

        initViews()


    }

    private fun initViews() {

        toolbar.setTitle(R.string.tripDetailMap)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The map arrives later in onMapReady; no map or history work happens before that.
        historyMapView =
            supportFragmentManager.findFragmentById(R.id.historyMap) as SupportMapFragment
        historyMapView.getMapAsync(this)


        stopButton.setOnClickListener {
            stopDeviceHistory()
        }

        // Play starts a timer with zero delay, so the first step runs at once; pause cancels it
        // and purge drops the cancelled task. isPlaying flips after either branch.
        playPauseButton.setOnClickListener {
            if (!isPlaying) {
                playerInfoRelativeLayout.visibility = View.VISIBLE
                playPauseButton.setImageResource(R.drawable.trip_history_pause_btn)
                // A cancelled Timer rejects new tasks, so every start needs a fresh one.
                timer = Timer()
                timer.scheduleAtFixedRate(createTimerTask(), 0, timeInterval.toLong())
            } else {
                playPauseButton.setImageResource(R.drawable.trip_history_play_btn)
                timer.cancel()
                timer.purge()
            }
            isPlaying = !isPlaying
        }

        positionSeekBar.setOnSeekBarChangeListener(onPositionSeekbarChangedListener)

        playSpeedTextView.setOnClickListener {
            togglePopupSpeedView()
        }

        // Inflated once and reused; each toggle only shows or dismisses the same window.
        speedPopupContainerView =
            layoutInflater.inflate(R.layout.speed_popup_window_layout, null)
        playSpeedPopupWindow = PopupWindow(
            speedPopupContainerView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        playSpeedPopupWindow.contentView = speedPopupContainerView
        playSpeedPopupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        speedPopupRadioGroup =
            speedPopupContainerView.findViewById<RadioGroup>(R.id.speed_radio_buttons)
        speedPopupRadioGroup.setOnCheckedChangeListener(mOnSpeedChanged)
    }

    private fun togglePopupSpeedView() {
        if (playSpeedPopupWindow.isShowing) {
            playSpeedPopupWindow.dismiss()
        } else {
            showSpeedPopup()
        }
    }

    /**
     * Maps each radio button to its multiplier; an id not listed leaves the speed unchanged.
     */
    private val mOnSpeedChanged =
        RadioGroup.OnCheckedChangeListener { group, checkedId ->
            when (checkedId) {
                R.id.speed_1 -> onCheckboxChecked(1)
                R.id.speed_2 -> onCheckboxChecked(2)
                R.id.speed_3 -> onCheckboxChecked(3)
                R.id.speed_5 -> onCheckboxChecked(5)
                R.id.speed_10 -> onCheckboxChecked(10)
            }
        }

    /**
     * For example step 5 gives 550 ms and step 10 gives 100 ms. While playing, the running timer
     * is replaced at the new period; while paused, the new period takes effect at the next play.
     */
    private fun onCheckboxChecked(timeIntervalStep: Int) {
        // Each speed step shortens the playback tick by 90 ms
        timeInterval = 1000 - (timeIntervalStep * 90)
        if (isPlaying) {
            if (this::timer.isInitialized) {
                timer.cancel()
                timer.purge()
                timer = Timer()
                timer.scheduleAtFixedRate(createTimerTask(), 0, timeInterval.toLong())
            }
        }
        // The label shows the multiplier, not the interval in milliseconds.
        playSpeedTextView.text = "${timeIntervalStep}x"

        playSpeedPopupWindow.dismiss()
    }

    /**
     * Measuring first makes measuredHeight known before the window is shown. The negative y offset
     * moves the popup from below the anchor to above it: with a 40 px anchor, 5 dp as 10 px and a
     * 200 px popup, the offset is -250, so the popup ends 10 px above the anchor's top. The x
     * offset is half the anchor width less half of 15 dp.
     */
    private fun showSpeedPopup() {
        speedPopupContainerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        val anchorRect = locateView(playSpeedTextView)

        val xPositionOffset = (anchorRect.width() / 2 - ArvUtils.convertDpToPx(15, resources) / 2).toInt()
        val yPositionOffset = (anchorRect.height() + ArvUtils.convertDpToPx(5, resources)).toInt()
        playSpeedPopupWindow.showAsDropDown(
            playSpeedTextView,
            xPositionOffset,
            -(speedPopupContainerView.measuredHeight + yPositionOffset),
            Gravity.NO_GRAVITY
        )
    }

    /**
     * Reads the raw response rather than the filtered list and skips null entries and any point
     * with a zero latitude or longitude; 80 is the padding in pixels. LatLngBounds.Builder.build
     * throws if nothing was included.
     */
    private fun setMapCamera() {
        val builder = LatLngBounds.Builder()
        for (data in historyResponse.getData()) {
            if (data != null && data.latitude != 0.0 && data.longitude != 0.0) {
                builder.include(LatLng(data.latitude, data.longitude))
            }
        }
        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 80)
        historyMap.getMap().animateCamera(cameraUpdate)
    }


    /**
     * Clears every layer before drawing, then builds the request from the trip's node id and its
     * start and end dates; a null date makes the !! throw before any call is made.
     */
    private fun getTripHistory() {
        showCommonProgress()
        historyMap.removeAllMapObjectsFromAllLayers()

        val request =
            GetTripHistoryRequest(
                currentTrip.nodeId,
                ArvUtils.convertDateToServerString(currentTrip.startDate!!),
                ArvUtils.convertDateToServerString(currentTrip.endDate!!)
            )
        historyCall = repository.apiService.getDeviceHistory(getSessionId(), request)
        historyCall.enqueue(object : Callback<HistoryResponse> {
            override fun onResponse(
                call: Call<HistoryResponse>,
                response: Response<HistoryResponse>
            ) {
                hideProgress()
                if (!checkServerResponseShowErrorDialog(response))
                    return;

                // Only a body with a non-empty data list goes on; anything else shows a toast,
                // closes the screen and records the case.
                if (response.body()!!.getData() != null && !response.body()!!.getData()
                        .isEmpty()
                ) {
                    historyResponse = response.body()!!
                    if (historyResponse.Error == null) {
                        val data = historyResponse.getData()
                        // The seek bar range is the index range, so with 120 filtered points
                        // progress runs from 0 to 119.
                        allHistoryPoints = getArrangedHistoryPoints(data)

                        val seekBar = positionSeekBar
                        seekBar.max = allHistoryPoints.size - 1
                        drawMapObjects()
                    } else {
                        showCommonErrorToast()
                        finish()
                        FirebaseCrashlytics.getInstance().recordException(
                            Throwable(
                                response.body()?.Error?.getErrorString()
                                    ?: "Get trip history error"
                            )
                        )
                    }
                    setMapCamera()

                } else {
                    showCommonErrorToast()
                    finish()
                    FirebaseCrashlytics.getInstance()
                        .recordException(Throwable("Trip history data is empty"))
                }
            }

            // A network failure leaves the screen open with an empty map and only a toast.
            override fun onFailure(call: Call<HistoryResponse>, t: Throwable) {
                showCommonErrorToast()
                hideProgress()
                FirebaseCrashlytics.getInstance().recordException(t)
            }

        })
    }

    /**
     * Builds the route line, the start and finish pins, the car and the info-window carrier, all
     * from allHistoryPoints. A point joins the line only when both its latitude and longitude
     * differ from the last one added, so after (41.0, 29.0) the point (41.0, 29.1) is not added.
     */
    private fun drawMapObjects() {

        if (allHistoryPoints.size == 0) {
            return
        }
        polylinePointLocations.add(
            ArvLocation(
                allHistoryPoints[0].getLatitude(),
                allHistoryPoints[0].getLongitude()
            )
        )
        for (i in 1 until allHistoryPoints.size) {

            val lastLocation =
                polylinePointLocations[polylinePointLocations.size - 1]
            if (lastLocation.getLatitude() != allHistoryPoints[i].getLatitude() && lastLocation.getLongitude() != allHistoryPoints[i].getLongitude())
                polylinePointLocations.add(
                    ArvLocation(
                        allHistoryPoints[i].getLatitude(),
                        allHistoryPoints[i].getLongitude()
                    )
                )
        }
        val startFinishIconWidth =
            ArvUtils.convertDpToPx(START_FINISH_ICON_WIDTH_HEIGHT_IN_DP, resources)
        val carIconWidthHeight =
            ArvUtils.convertDpToPx(CAR_ICON_WIDTH_HEIGHT_IN_DP, resources)
                .toInt()
        val startColor = Color.parseColor("#20C3C9")
        // Alpha 153 of 255 is about 60 percent opacity, with the same RGB as the start color.
        val polylineColor = Color.argb(153, Color.red(startColor), Color.green(startColor), Color.blue(startColor))
        arvPolyline = ArvPolyline()
        arvPolyline.setPoints(polylinePointLocations)
        arvPolyline.setColor(polylineColor)
        arvPolyline.setWidth(ArvUtils.convertDpToPx(POLYLINE_WIDTH_IN_DP, resources))
        historyMap.addPolyline(arvPolyline)

        val startObject = ArvMapObject(0.5f)
        val startObjectLocation = allHistoryPoints.firstOrNull()!!
        startObject.setCoordinate(startObjectLocation.getLatitude(), startObjectLocation.getLongitude())
        startObject.setIconBitmap(
            Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(resources, R.drawable.map_start),
                startFinishIconWidth.toInt(),
                startFinishIconWidth.toInt(),
                false
            )
        )
        // Start and finish get z-index 10 while the car gets 100, so the car stays above them.
        startObject.setZIndex(10f)

        val finishObject = ArvMapObject(1f)
        val finishObjectLocation = allHistoryPoints.lastOrNull()!!
        finishObject.setCoordinate(finishObjectLocation.getLatitude(), finishObjectLocation.getLongitude())
        finishObject.setIconBitmap(
            Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(resources, R.drawable.pin_icon),
                startFinishIconWidth.toInt(),
                startFinishIconWidth.toInt(),
                false
            )
        )

        finishObject.setZIndex(10f)

        // Added to the map now so its marker exists when showInfoWindowForHistoryData later moves
        // it and opens its info window.
        transparentMapObject = ArvMapObject(0.5f)
        transparentMapObject.setCoordinate(
            allHistoryPoints[0].getLatitude(),
            allHistoryPoints[0].getLongitude()
        )
        transparentMapObject.setIconBitmap(
            BitmapFactory.decodeResource(
                resources,
                R.drawable.transparent_mapobject
            )

        )

        historyCar = ArvMapObject(0.5f)
        historyCar.setCoordinate(
            allHistoryPoints[0].getLatitude(),
            allHistoryPoints[0].getLongitude()
        )
        historyCar.setIconBitmap(
            Bitmap.createScaledBitmap(
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.history_car_icon
                ),
                carIconWidthHeight,
                carIconWidthHeight,
                false
            )

        )
        historyCar.setIconMarkerCourse(allHistoryPoints[0].getCourse())
        historyCar.setZIndex(100f)
        historyMap.addMapObject(historyCar, POLYLINE_LAYER)

        historyMap.addMapObject(startObject, POLYLINE_LAYER)
        historyMap.addMapObject(finishObject, POLYLINE_LAYER)
        historyMap.addMapObject(transparentMapObject, POLYLINE_LAYER)

        arrangeMapPoints()
    }

    /**
     * historyMap must be assigned before getTripHistory, which clears and draws on it. The marker
     * click listener returns true, which consumes the click so Google Maps skips its default
     * marker behavior; instead the click goes through the same nearest-point lookup as a map tap.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        historyMap = VelbevexMap(googleMap, this, null, baseContext)
        historyMap.setMapType(repository.localDBManager.getMapType())

        val adapter = CustomInfoWindowAutoHistory(baseContext)
        historyMap.setInfoWindowAdapter(adapter)

        googleMap.setOnMarkerClickListener { marker ->
            velbevexMapOnMapSingleTapped(
                ArvLocation(
                    marker.getPosition().latitude,
                    marker.getPosition().longitude
                )
            )
            true
        }

        getTripHistory()
    }

    override fun velbevexMapOnMapObjectSelected(mapObject: ArvMapObject) {
        showInfoWindowForHistoryData(mapObjectsHash[mapObject])
    }

    override fun velbevexMapOnMapObjectDeselected(mapObject: ArvMapObject?) {

    }

    override fun velbevexMapOnMapLongPressed(location: ArvLocation?) {

    }

    override fun velbevexMapShowCurrenLocationPressed(
        isCurrentLocationShown: Boolean,
        canGetLocation: Boolean,
        location: Location?
    ) {
    }

    /**
     * One shared marker is moved to the point and tagged with its data before its info window
     * opens, so only one window is open at a time.
     */
    private fun showInfoWindowForHistoryData(historyData: HistoryData?) {
        if (historyData != null) {
            transparentMapObject.setCoordinate(historyData.getLatitude(), historyData.getLongitude())
            transparentMapObject.setTag(historyData)
            transparentMapObject.getIconMarker().showInfoWindow()
        }
    }

    override fun velbevexMapOnMapSingleTapped(location: ArvLocation) {
        if (allHistoryPoints.size > 0) {
            showInfoWindowForHistoryData(getClosestHistoryData(location))
        }
    }

    /**
     * Compares distances in screen pixels, so the 50 px reach is the same at any zoom. A point
     * whose x or y is not above 0 gets 100000 and never matches. With a tap at (200, 300), a point
     * at (230, 340) is exactly 50 away and rejected, while one at (230, 330) is about 42.4 away
     * and kept. Null means nothing lies within reach.
     */
    private fun getClosestHistoryData(location: ArvLocation): HistoryData? {
        var closestHistoryPoint: HistoryData? = null
        val map = historyMap.getMap()
        val projection = map.projection

        val locationAsPoint = projection.toScreenLocation(location.getCoordinate())
        var closestDistance = 100000.0
        for (history in allHistoryPoints) {
            val thisLocationAsPoint = projection.toScreenLocation(history.mLatLng)
            val thisDistance =
                if (thisLocationAsPoint.x > 0 && thisLocationAsPoint.y > 0) sqrt(
                    (thisLocationAsPoint.x - locationAsPoint.x).toDouble()
                        .pow(2.0) + (thisLocationAsPoint.y - locationAsPoint.y).toDouble().pow(2.0)
                ) else 100000.0
            if (thisDistance < 50 && thisDistance < closestDistance) {
                closestHistoryPoint = history
                closestDistance = thisDistance
            }
        }
        return closestHistoryPoint
    }

    private fun arrangeMapPoints() {
        val alarmKeys: MutableList<String> = ArrayList()
        val addList: MutableList<String> = ArrayList()
        addedMapObjectList.clear()
        for (alarmHashKey in alarmKeys) {
            for (historyData in alarmHash[alarmHashKey]!!) {
                val mapObject = ArvMapObject(historyData.getObjectId(), 0.5f)

                if (historyData.latitude != 0.0 && historyData.longitude != 0.0) {
                    mapObject.setCoordinate(historyData.getLatitude(), historyData.getLongitude())
                }
                mapObjectsHash[mapObject] = historyData
                addedMapObjectList.add(mapObject)
            }
        }
        historyMap.addMapObjects(addedMapObjectList, MARKERS_LAYER)
        removedMapObjectList.clear()
        for (alarmHashKey in addList) {
            for (historyData in alarmHash[alarmHashKey]!!) {
                mapObjectsHash.remove(historyMap.getMapObjectById(historyData.getObjectId()))
                removedMapObjectList.add(historyMap.getMapObjectById(historyData.getObjectId()))
            }
        }
        historyMap.removeMapObjects(removedMapObjectList, MARKERS_LAYER)
    }

    /**
     * Always keeps the first point, so the input must not be empty. The loop starts at index 0,
     * which compares that point with itself and drops it. A later point is kept only if its
     * latitude and longitude both differ from the last kept one, its timestamp differs, and
     * neither coordinate is zero.
     */
    private fun getSimplifiedHistoryPoints(allHistory: ArrayList<HistoryData>): ArrayList<HistoryData> {
        val simplifiedArray = arrayListOf<HistoryData>()
        simplifiedArray.add(allHistory[0])
        for (currentIndex in allHistory.indices) {
            val tempHistory = simplifiedArray[simplifiedArray.size - 1]
            val forHistory = allHistory[currentIndex]
            if (tempHistory.latitude != forHistory.latitude && tempHistory.longitude != forHistory.longitude) if (tempHistory.dateTime.compareTo(
                    forHistory.dateTime
                ) != 0
            ) if (forHistory.latitude != 0.0 && forHistory.longitude != 0.0) simplifiedArray.add(
                forHistory
            )
        }
        return simplifiedArray
    }

    /**
     * Runs the filter, then shifts every timestamp by the device zone's offset at that instant, so
     * daylight saving is counted per point; with a +3 h offset, 10:00 becomes 13:00.
     */
    private fun getArrangedHistoryPoints(historyPoints: ArrayList<HistoryData>): ArrayList<HistoryData> {
        val zeroHistoryPoints = getSimplifiedHistoryPoints(historyPoints)
        val timeZone = TimeZone.getDefault()
        for (eachHistoryData in zeroHistoryPoints) {
            val latLngHistoryData = eachHistoryData.setLatLng()
            // Shift server time into the device's local time zone
            latLngHistoryData.setDateTime(Date(eachHistoryData.getDateTime().getTime() + timeZone.getOffset(eachHistoryData.getDateTime().getTime())))
        }
        return zeroHistoryPoints
    }

    /**
     * TimerTask runs on the timer's own thread, so the step is posted to the UI thread where views
     * and the map may be touched. A task can be scheduled only once, which is why each start
     * builds a new one.
     */
    private fun createTimerTask(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    gotoHistoryPoint(
                        nextPlayPoint
                    )
                }
            }
        }
    }

    /**
     * Null means the end was reached, and stopping also rewinds to the start. Callers must set
     * lastHistoryPointIndex before calling, as the seek bar is set from it.
     */
    fun gotoHistoryPoint(historyData: HistoryData?) {
        if (historyData == null) {
            stopDeviceHistory()
            return
        }
        playerInfoDateTextView.text = ArvUtils.convertDateToLongStringWithoutSeconds(historyData.getDateTime())
        playerInfoAddressTextView.text = historyData.getAddress()
        playerInfoSpeedValueTextView.text = historyData.getSpeed().toString()

        val location = ArvLocation(historyData.getLatitude(), historyData.getLongitude())
        historyMap.setMapCenter(location, true)

        val markerOptions = historyCar
        markerOptions.setCoordinate(historyData.getLatitude(), historyData.getLongitude())
        markerOptions.setIconMarkerCourse(historyData.getCourse())
        positionSeekBar.progress = lastHistoryPointIndex
    }

    /**
     * Reading this property moves lastHistoryPointIndex forward, so each read consumes a point. A
     * point sharing latitude or longitude with the one before it is skipped by reading again. With
     * 5 points and the index at 3, a read moves to 4 and returns that point; the next read finds 5
     * >= 5 and returns null.
     */
    val nextPlayPoint: HistoryData?
        get() = if (lastHistoryPointIndex + 1 >= allHistoryPoints.size) {
            null
        } else {
            val tempData = allHistoryPoints[lastHistoryPointIndex]
            val currentData = allHistoryPoints[++lastHistoryPointIndex]
            if (tempData.latitude == currentData.latitude || tempData.longitude == currentData.longitude) {
                nextPlayPoint
            } else currentData
        }

    /**
     * Cancels playback and returns the car, camera, player panel and seek bar to the first point.
     */
    private fun stopDeviceHistory() {
        if (this::timer.isInitialized) {
            timer.cancel()
            timer.purge()
        }
        // The index rewinds also after a seek without playing.
        lastHistoryPointIndex = 0
        isPlaying = false
        // Without a loaded history there is no route and no car to rewind.
        val firstLatLng = allHistoryPoints.firstOrNull()
        if (firstLatLng != null) {
            historyMap.setMapCenter(
                ArvLocation(
                    firstLatLng.getLatitude(),
                    firstLatLng.getLongitude()
                ),
                true
            )

            historyCar.setCoordinate(firstLatLng.getLatitude(), firstLatLng.getLongitude())
            historyCar.setIconMarkerCourse(firstLatLng.getCourse())
        }
        // The player panel is hidden again, matching the play button being reset to its play icon.
        playerInfoRelativeLayout.visibility = View.GONE
        playPauseButton.setImageResource(R.drawable.trip_history_play_btn)
        val seekBar = positionSeekBar
        seekBar.progress = 0
    }

    /**
     * Only a released drag acts; progress changes while dragging move nothing. The index is set
     * before gotoHistoryPoint, which copies it back to the bar. getOrNull gives null past the
     * list, and with an empty history that null leads to a stop.
     */
    private val onPositionSeekbarChangedListener: SeekBar.OnSeekBarChangeListener =
        object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                lastHistoryPointIndex = seekBar.progress
                gotoHistoryPoint(allHistoryPoints.getOrNull(seekBar.progress))
            }
        }

    /**
     * Without this cancel, a running timer would keep posting steps to this finished screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        // A playing timer would go on ticking into the views of this destroyed screen.
        if (this::timer.isInitialized) timer.cancel()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Returns the view's bounds in screen pixels; if the lookup throws NullPointerException an
     * empty Rect comes back, and showSpeedPopup then works from a width and height of 0.
     */
    private fun locateView(v: View): Rect {
        val loc_int = IntArray(2)
        try {
            v.getLocationOnScreen(loc_int)
        } catch (npe: NullPointerException) {
            return Rect()
        }
        val location = Rect()
        location.left = loc_int[0]
        location.top = loc_int[1]
        location.right = location.left + v.width
        location.bottom = location.top + v.height
        return location
    }
}
