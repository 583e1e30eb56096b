/*
 * Slide-up panel for picking a device from a list filtered by plate text. It reports the pick
 * through DeviceSelectedListener and then slides away. When availability is shown, every show()
 * fetches the list from the server, puts an undefined device first, and refuses unavailable
 * devices. Otherwise the list is copied once from Repository.userDevices during init. allDevices
 * is the source list, while filteredDevices is the very list the adapter renders, so it is only
 * cleared and refilled in place. setOnItemClickListener must be called before any tap, because the
 * listener is lateinit.
 */
package com.velbevex.mydrive.customviews

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.velbevex.mydrive.ArvUtils
import com.velbevex.mydrive.R
import com.velbevex.mydrive.adapters.DeviceSelectorRecyclerAdapter
import com.velbevex.mydrive.repositories.Repository
import com.velbevex.mydrive.rest.model.DeviceListResponse
import com.velbevex.mydrive.rest.model.UserDevice
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pranavpandey.android.dynamic.toasts.DynamicToast
import kotlinx.android.synthetic.main.device_selector_view.view.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceSelectorView : RelativeLayout {

    private var allDevices: ArrayList<UserDevice> = arrayListOf()
    private var filteredDevices: ArrayList<UserDevice> = arrayListOf()
    private var isAvailabilityVisible = false
    private lateinit var itemClickListener: DeviceSelectedListener
    /**
     * Kept so that a later fetch can cancel a request still in flight; unset until the first
     * fetch.
     */
    private lateinit var getDeviceListCall: Call<DeviceListResponse>

    private val mOnItemClickListener = View.OnClickListener { view ->
        val device = view.tag as UserDevice
        // Unavailability only blocks a pick when availability is shown; the tap then only warns
        // and the panel stays open.
        if (!device.isAvailable() && isAvailabilityVisible) {
            DynamicToast.makeWarning(context, context.getString(R.string.youCantSelectThisVehicle)).show()
        } else {
            itemClickListener.onDeviceSelected(device)
            hide()
        }
    }

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        inflate(context, R.layout.device_selector_view, this)

        // First attribute of the DeviceSelectorView styleable: whether availability is shown
        val attributes = context
            .theme
            .obtainStyledAttributes(attrs, R.styleable.DeviceSelectorView, 0, 0)
        isAvailabilityVisible = attributes.getBoolean(0, false)
        attributes.recycle()

        // getDeviceList disables the search while loading, and only a successful response enables
        // it again.
        devicePlateSearchEditText.isEnabled = true

        deviceListRecyclerView.layoutManager = LinearLayoutManager(context)
        deviceListRecyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                LinearLayoutManager.VERTICAL,
                R.drawable.item_divider
            )
        )

        devicePlateSearchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                searchText(editable.toString())
            }
        })

        // Without availability the list is fixed here; filteredDevices gets its own copy, so
        // clearing it while filtering never wipes allDevices.
        if (!isAvailabilityVisible) {
            allDevices = Repository.userDevices
            allDevices.let {
                filteredDevices = ArrayList(it)
            }
            hideProgress()
        }

        // Built after the text watcher above is registered, which is why searchText checks the
        // adapter for null.
        deviceListRecyclerView.adapter =
            DeviceSelectorRecyclerAdapter(filteredDevices, mOnItemClickListener, context, isAvailabilityVisible)

        cancelImageView.setOnClickListener { hide() }
    }

    /**
     * Empties the shown list and locks the search field while loading, then cancels any earlier
     * request before starting a new one.
     */
    private fun getDeviceList() {
        showProgress()
        devicePlateSearchEditText.isEnabled = false
        filteredDevices.clear()
        deviceListRecyclerView.adapter!!.notifyDataSetChanged()
        // On the first fetch there is no earlier request to cancel.
        if (::getDeviceListCall.isInitialized) {
            getDeviceListCall.cancel()
        }

        getDeviceListCall = Repository.apiService.getDeviceList(
            Repository.localDBManager.currentUser.sessionId
        )
        getDeviceListCall.enqueue(object : Callback<DeviceListResponse> {
            override fun onResponse(call: Call<DeviceListResponse>, response: Response<DeviceListResponse>) {
                hideProgress()
                if (ArvUtils.checkServerError(response)) {
                    allDevices = response.body()!!.deviceList
                    // The undefined device always comes first; for example, a response of 3
                    // devices shows 4 rows.
                    allDevices.add(0, UserDevice.getUndefinedDevice(context))

                    // show() refilled the list from the earlier devices meanwhile; they are replaced.
                    filteredDevices.clear()
                    filteredDevices.addAll(allDevices)
                    deviceListRecyclerView.adapter!!.notifyDataSetChanged()
                    devicePlateSearchEditText.isEnabled = true
                } else {
                    // Uses the server's error string if the body carries one, otherwise a fixed
                    // message.
                    onDeviceCallError(Throwable(response.body()?.Error?.errorString ?: "Get device list error"))
                }
            }

            override fun onFailure(call: Call<DeviceListResponse>, t: Throwable) {
                // A call cancelled for a newer show() leaves that one loading.
                if (call.isCanceled) return
                hideProgress()
                onDeviceCallError(t)
            }
        })
    }

    /**
     * The user only sees a generic error toast; the specific message goes to Crashlytics.
     */
    private fun onDeviceCallError(throwable: Throwable) {
        hide()
        DynamicToast.makeError(context, context.getString(R.string.commonError)).show()
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    /**
     * True from the start of the slide-in until the slide-out ends.
     */
    val isVisible: Boolean
        get() = visibility == View.VISIBLE

    /**
     * Case-insensitive substring match on the plate; for example, "ab" keeps "XAB-12" and drops
     * "CD-34". Devices without a plate never match, even an empty search. Runs on every text
     * change.
     */
    private fun searchText(searchedText: String) {
        filteredDevices.clear()

        for (device in allDevices) {
            if (device.devicePlate != null && device.devicePlate!!.toLowerCase()
                    .contains(searchedText.toLowerCase())
            ) {
                filteredDevices.add(device)
            }
        }

        if (deviceListRecyclerView.adapter != null) {
            deviceListRecyclerView.adapter!!.notifyDataSetChanged()
        }
    }

    fun setOnItemClickListener(listener: DeviceSelectedListener) {
        itemClickListener = listener
    }

    /**
     * With availability, the fetch starts before the search is cleared, so the clear below can
     * briefly refill the list from the previous allDevices.
     */
    fun show() {
        if (isAvailabilityVisible) {
            getDeviceList()
        }

        // Goes through the text watcher, so the filter is reset as well.
        devicePlateSearchEditText.text?.clear()
        YoYo.with(Techniques.SlideInUp)
            .duration(300)
            .onStart { visibility = View.VISIBLE }
            .playOn(this)
    }

    /**
     * The keyboard is dismissed first; visibility becomes GONE only when the 300 ms slide-out
     * ends.
     */
    fun hide() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(devicePlateSearchEditText.windowToken, 0)
        YoYo.with(Techniques.SlideOutDown)
            .duration(300)
            .onEnd { visibility = View.GONE }
            .playOn(this)
    }

    interface DeviceSelectedListener {
        fun onDeviceSelected(device: UserDevice)
    }
}
