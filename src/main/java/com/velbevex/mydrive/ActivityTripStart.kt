/*
 * Runs the screen that starts a trip for a chosen vehicle. The flow starts from the user's default
 * device: its last odometer is fetched, and another device can be picked from a selector overlay.
 * The selected device sets both the layout and the request. A regular device hides the address and
 * plate fields and starts an automatic trip by node id. An undefined device shows those fields,
 * sets the odometer to 0 and starts a manual trip with the typed plate and picked addresses.
 * `selectedDevice` is the shared state read by validation, both start calls and the odometer
 * callback. A successful start opens the matching tracking screen and closes this one.
 */
package com.velbevex.mydrive

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View

import com.velbevex.mapsearchview.adapter.SearchAddressAdapter
import com.velbevex.mapsearchview.view.AddressPickeView
import com.velbevex.mydrive.customviews.AddressEditText
import com.velbevex.mydrive.customviews.DeviceSelectorView
import com.velbevex.mydrive.customviews.TripTypeSelectorView
import com.velbevex.mydrive.rest.model.ArvResponse
import com.velbevex.mydrive.rest.model.GetDeviceLastOdometerResponse
import com.velbevex.mydrive.rest.model.StartAutomaticTripRequest
import com.velbevex.mydrive.rest.model.StartManuelTripRequest
import com.velbevex.mydrive.rest.model.UserDevice
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pranavpandey.android.dynamic.toasts.DynamicToast

import kotlinx.android.synthetic.main.activity_trip_start.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ActivityTripStart : ActivityBase(), DeviceSelectorView.DeviceSelectedListener {

    /**
     * Null when the repository gives no default device and none has been picked yet. In that state
     * the OK button does nothing at all, not even show an error.
     */
    private var selectedDevice: UserDevice? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_start)

        // Must be assigned before the odometer fetch, because that fetch does nothing when no
        // device is set.
        selectedDevice = repository.getUserDefaultDevice()
        getLastOdometerOfCurrentDevice()
        initViews()
    }

    private fun initViews() {
        // Set toolbar
        toolbar.setTitle(R.string.newTrip)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Device Selection
        plateEditText?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_UP)
                    deviceSelectorView?.show()
                return true
            }
        })

        // Picks from the selector come back through `onDeviceSelected`, which updates the plate,
        // the odometer and the layout.
        deviceSelectorView.setOnItemClickListener(this)


        selectedDevice?.let {
            findViewById<TextInputEditText>(R.id.plateEditText).setText(it.devicePlate)
        }

        // Ok button
        okButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // `let` skips the whole handler when no device is selected. The routing below
                // sends undefined devices to the manual trip and all others to the automatic trip.
                selectedDevice?.let {
                    if (checkInputs(it)) {
                        // if not undefined device, start automatic trip
                        if (!it.isUndefinedDevice) startAutomaticTrip() else startManuelTrip()

                    }
                }
            }
        })

        // Address picker buttons
        findViewById<AddressEditText>(R.id.startAddressEditText).setOnAddressPickerButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both address fields share one picker view, and each passes its own callback so
                // the chosen address lands in the field that opened it.
                findViewById<AddressPickeView>(R.id.addressPickView).show(object : AddressPickeView.OnAddressPickListener {
                    override fun onAddressSelected(address: SearchAddressAdapter.Address?) {
                        findViewById<AddressEditText>(R.id.startAddressEditText).addressSelected(address)
                    }
                }, getSessionId())
            }
        })

        findViewById<AddressEditText>(R.id.endAddressEditText).setOnAddressPickerButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<AddressPickeView>(R.id.addressPickView).show(object : AddressPickeView.OnAddressPickListener {
                    override fun onAddressSelected(address: SearchAddressAdapter.Address?) {
                        findViewById<AddressEditText>(R.id.endAddressEditText).addressSelected(address)
                    }
                }, getSessionId())
            }
        })

        val odometerEditText = findViewById<TextInputEditText>(R.id.odometerEditText)
        odometerEditText.setOnFocusChangeListener(ArvUtils.odometerFocusChangedListener)

        // The screen always starts in the regular-device layout, whatever device was loaded as
        // default. Only a later pick of an undefined device reveals the extra fields.
        setNormalDeviceLayouts()
    }

    /**
     * Returns false after showing an error toast in two cases: when no device is held, or when an
     * undefined device has an empty plate field. Note that the null test reads the
     * `selectedDevice` field, while the undefined test reads the parameter.
     */
    private fun checkInputs(mSelectedDevice: UserDevice): Boolean {
        if (selectedDevice != null) {

            if (mSelectedDevice.isUndefinedDevice) {
                val undefinedDevicePlate = findViewById<TextInputEditText>(R.id.undefinedDevicePlateEditText)
                if (undefinedDevicePlate?.text.isNullOrEmpty()) {
                    DynamicToast.makeError(baseContext, getString(R.string.plateInputError)).show()
                    return false
                }
            }
        } else {
            DynamicToast.makeError(baseContext, getString(R.string.selectVehicleError)).show()
            return false
        }

        return true
    }

    /**
     * Builds the request for an undefined device from the form alone. It sends no node id and uses
     * the typed plate instead. Progress is shown here and hidden in both callbacks.
     */
    private fun startManuelTrip() {
        showCommonProgress()

        val startManuelTripRequest = StartManuelTripRequest()

        // Trip type
       startManuelTripRequest.tripType = findViewById<TripTypeSelectorView>(R.id.tripTypeSelector).getSelectedTripType()

        // Purpose
        startManuelTripRequest.purpose = findViewById<TextInputEditText>(R.id.tripPurposeEditText).text.toString()

        // Explanation
        startManuelTripRequest.explanation = findViewById<TextInputEditText>(R.id.tripExplanationEditText).text.toString()

        //Start odometer
        startManuelTripRequest.startOdometer = getDoubleFromEditText(findViewById<TextInputEditText>(R.id.odometerEditText))

        // Start manuel trip does not send node id.
        startManuelTripRequest.licensePlate = findViewById<TextInputEditText>(R.id.undefinedDevicePlateEditText).text.toString()

        // Start address
        val startAddress: AddressEditText.SelectedAddress = findViewById<AddressEditText>(R.id.startAddressEditText).getAddress()
        startManuelTripRequest.startAddress = startAddress.address
        // Coordinates are set only when the chosen address carries a location. An address without
        // one is sent as text only, and the request's latitude and longitude stay at their
        // defaults.
        startAddress.latLng?.let {
            startManuelTripRequest.startLatitude = it.latitude
            startManuelTripRequest.startLongitude = it.longitude
        }

        // End address
        val endAddress: AddressEditText.SelectedAddress = findViewById<AddressEditText>(R.id.endAddressEditText).getAddress()
        startManuelTripRequest.endAddress = endAddress.address
        endAddress.latLng?.let {
            startManuelTripRequest.endLatitude = it.latitude
            startManuelTripRequest.endLongitude = it.longitude
        }

        repository.apiService.startTripManuel(getSessionId(), startManuelTripRequest)
            .enqueue(object : Callback<ArvResponse> {
                override fun onResponse(call: Call<ArvResponse>, response: Response<ArvResponse>) {
                    hideProgress()
                    // On success, opening the tracking screen and calling `finish` means Back from
                    // tracking does not return to this form. A rejected response is only reported
                    // to Crashlytics, with a fixed message when the body has no error text.
                    if (checkServerResponseShowErrorDialog(response)) {

                        // Start trip manuel track activity
                        val startTripManuelTrackActivityintent = Intent(this@ActivityTripStart, ActivityTripManuelTrack::class.java)
                        startActivity(startTripManuelTrackActivityintent)
                        finish()

                    } else {
                        FirebaseCrashlytics.getInstance().recordException(Throwable(response.body()?.Error?.errorString ?: "Start manuel trip error"))
                    }
                }

                override fun onFailure(call: Call<ArvResponse>, t: Throwable) {
                    // Transport failure, such as no network: the user sees a generic toast,
                    // progress is cleared and the exception is recorded.
                    showCommonErrorToast()
                    hideProgress()
                    FirebaseCrashlytics.getInstance().recordException(t)
                }
            })
    }

    /**
     * The `!!` holds only because this is reached from the OK handler inside
     * `selectedDevice?.let`. The automatic request carries the node id, trip type, odometer,
     * purpose and explanation, but no plate or addresses.
     */
    private fun startAutomaticTrip() {
        showCommonProgress()

        //Start automatic trip request
        repository.apiService.startTripAutomatic(
            getSessionId(),
            StartAutomaticTripRequest(
                selectedDevice!!.nodeId,
                findViewById<TripTypeSelectorView>(R.id.tripTypeSelector).getSelectedTripType(),
                getDoubleFromEditText(findViewById<TextInputEditText>(R.id.odometerEditText)),
                findViewById<TextInputEditText>(R.id.tripPurposeEditText).text.toString(),
                findViewById<TextInputEditText>(R.id.tripExplanationEditText).text.toString()
            )
        )
            .enqueue(object : Callback<ArvResponse> {
                override fun onResponse(call: Call<ArvResponse>, response: Response<ArvResponse>) {
                    hideProgress()
                    if (checkServerResponseShowErrorDialog(response)) {

                        // Start automatic trip activity
                        val startTripAutomaticTrackActivityIntent = Intent(this@ActivityTripStart, ActivityTripAutomaticTrack::class.java)
                        startActivity(startTripAutomaticTrackActivityIntent)

                        // Finishing keeps this form off the back stack behind the automatic
                        // tracking screen.
                        finish()
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(Throwable(response.body()?.Error?.errorString ?: "Start automatic trip error"))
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
     * Runs when the selector reports a pick. The plate is shown and the device is stored before
     * the fetch, because the fetch reads `selectedDevice`.
     */
    override fun onDeviceSelected(device: UserDevice) {
        findViewById<TextInputEditText>(R.id.plateEditText).setText(device.devicePlate)
        selectedDevice = device

        if (!device.isUndefinedDevice) {
            getLastOdometerOfCurrentDevice()
            setNormalDeviceLayouts()
        } else {
            // An undefined device has no server odometer to fetch, so the field is reset to "0"
            // rather than keeping the previous device's value.
            findViewById<TextInputEditText>(R.id.odometerEditText).setText("0")
            setUndefinedDeviceLayouts()
        }
    }

    private fun setUndefinedDeviceLayouts() {
        findViewById<AddressEditText>(R.id.startAddressEditText).visibility = View.VISIBLE
        findViewById<AddressEditText>(R.id.endAddressEditText).visibility = View.VISIBLE
        findViewById<TextInputLayout>(R.id.undefinedDevicePlateTextInputLayout).visibility = View.VISIBLE
    }

    private fun setNormalDeviceLayouts() {
        findViewById<AddressEditText>(R.id.startAddressEditText).visibility = View.GONE
        findViewById<AddressEditText>(R.id.endAddressEditText).visibility = View.GONE
        findViewById<TextInputLayout>(R.id.undefinedDevicePlateTextInputLayout).visibility = View.GONE
    }

    private fun getLastOdometerOfCurrentDevice() {
        selectedDevice?.let {
            // The device is captured as `it`, so the callback can compare it against whatever is
            // selected when the answer arrives.
            repository.apiService.getDeviceLastOdometer(getSessionId(), it.nodeId)
                .enqueue(object : Callback<GetDeviceLastOdometerResponse> {
                    override fun onResponse(call: Call<GetDeviceLastOdometerResponse>, response: Response<GetDeviceLastOdometerResponse>) {
                        // A late answer for a device that is no longer selected is dropped.
                        if (it != selectedDevice) return
                        if (checkServerError(response)) {
                            // Both `body()` and `record` are asserted non-null once
                            // `checkServerError` passes, and the odometer is written through
                            // `ArvUtils.formatDouble`.
                            findViewById<TextInputEditText>(R.id.odometerEditText).setText(ArvUtils.formatDouble(response.body()!!.record!!.odometer))
                        } else {
                            FirebaseCrashlytics.getInstance().recordException(Throwable(response.body()?.Error?.errorString ?: "Get last odometer of current device error"))
                        }
                    }

                    override fun onFailure(call: Call<GetDeviceLastOdometerResponse>, t: Throwable) {
                        // No progress indicator is shown for this fetch, so there is none to hide
                        // here, unlike the two start calls.
                        showCommonErrorToast()
                        FirebaseCrashlytics.getInstance().recordException(t)
                    }
                })
        }
    }

    override fun onBackPressed() {
        // Back first closes an open device selector, and leaves the screen only when the selector
        // is hidden.
        if(deviceSelectorView.isVisible)
            deviceSelectorView.hide()
        else
            super.onBackPressed()
    }

    /**
     * The toolbar up arrow goes through the same path as Back, so it also closes the selector
     * first.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
