/*
 * Loads one trip from the server by the id in the launching intent and shows it in an editable
 * form. The form switches between an automatic-trip layout and a manual-trip layout depending on
 * the trip's manualTrip flag. On save, the form checks its inputs and copies the widget values
 * back into currentTrip. It then posts the whole trip and closes with RESULT_OK if the server
 * accepts it. The trip's status decides whether a status banner appears and whether the form is
 * locked read-only. Everything that reads currentTrip depends on getTripInfo having succeeded
 * first, because the lateinit field is assigned only there.
 */
package com.velbevex.mydrive

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.afollestad.materialdialogs.MaterialDialog
import com.velbevex.mapsearchview.adapter.SearchAddressAdapter
import com.velbevex.mapsearchview.view.AddressPickeView
import com.velbevex.mydrive.customviews.AddressEditText
import com.velbevex.mydrive.customviews.ExpandableCardView
import com.velbevex.mydrive.customviews.TripExpensesView
import com.velbevex.mydrive.customviews.TripPhotosView
import com.velbevex.mydrive.customviews.TripTypeSelectorView
import com.velbevex.mydrive.rest.model.ArvResponse
import com.velbevex.mydrive.rest.model.Trip
import com.velbevex.mydrive.rest.model.TripInfoResponse
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.pranavpandey.android.dynamic.toasts.DynamicToast

import java.util.Calendar
import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.slybeaver.slycalendarview.SlyCalendarDialog

class ActivityTripEdit : ActivityBase() {

    /**
     * The trip being edited, assigned only in getTripInfo's successful response. Any listener that
     * reads it before then throws UninitializedPropertyAccessException. Save paths change it in
     * place before sending it.
     */
    private lateinit var currentTrip: Trip
    /**
     * The manual-trip address and date widgets, collected in initViews. fillViews shows either
     * this group or automaticTripViews and hides the other.
     */
    private lateinit var manuelTripViews: ArrayList<View>
    /**
     * Read-only summary views that only automatic trips show: addresses, dates, average speed, the
     * exclusion card and the paused-trip button.
     */
    private lateinit var automaticTripViews: ArrayList<View>

    /**
     * The dialog runs in single mode, so only firstDate is used and secondDate is ignored. The
     * picked hour and minute are written into that Calendar before its Date is stored. For
     * example, a picked day with hours=14 and minutes=5 becomes that day at 14:05.
     */
    private var startDateSelectedCallback = object : SlyCalendarDialog.Callback {
        override fun onDataSelected(firstDate: Calendar?, secondDate: Calendar?, hours: Int, minutes: Int) {
            firstDate?.apply {
                set(Calendar.HOUR_OF_DAY, hours)
                set(Calendar.MINUTE, minutes)
                setManuelDateEditText(findViewById(R.id.manuelStartDateEditText), time)
            }
        }

        // Nothing happens on cancel, so the previously stored start date and its text stay as they
        // were.
        override fun onCancelled() {

        }
    }

    /**
     * Mirrors startDateSelectedCallback but writes to the end-date field. Both paths go through
     * setManuelDateEditText, so the trip-time label is recalculated after either change.
     */
    private var endDateSelectedCallback = object : SlyCalendarDialog.Callback {
        override fun onDataSelected(firstDate: Calendar?, secondDate: Calendar?, hours: Int, minutes: Int) {
            firstDate?.apply {
                set(Calendar.HOUR_OF_DAY, hours)
                set(Calendar.MINUTE, minutes)
                setManuelDateEditText(findViewById(R.id.manuelEndDateEditText), time)
            }
        }

        override fun onCancelled() {

        }
    }


    /**
     * Listeners are wired before the network request starts, but most of them read currentTrip.
     * They only work correctly once the request has returned and fillViews has run.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_edit)

        initViews()
        getTripInfo()
    }

    private fun initViews() {
        findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.editDetail)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // One watcher serves both odometer fields, so editing either one recomputes the distance
        // label from both.
        findViewById<TextInputEditText>(R.id.startOdometerEditText).addTextChangedListener(onOdometerTextChangedListener)
        findViewById<TextInputEditText>(R.id.endOdometerEditText).addTextChangedListener(onOdometerTextChangedListener)
        // On finger-up, a popup lists every trip type except the one currently chosen in
        // tripTypeSelector. The chosen item's title becomes the field text, and its id (the
        // trip-type key) goes into the field's tag. saveAutoTrip later reads that tag as an Int.
        // Returning true for every event consumes the touch, so the field's own touch handling
        // does not run.
        findViewById<TextInputEditText>(R.id.excludeTypeEditText).setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                val popup = PopupMenu(this, findViewById<TextInputEditText>(R.id.excludeTypeEditText))
                ArvUtils.tripTypeResourceHashMap.forEach {
                    val tripType = it.key

                    if (findViewById<TripTypeSelectorView>(R.id.tripTypeSelector).getSelectedTripType() != tripType) {
                        // The menu item id is the trip-type key itself, which is how the click
                        // listener below recovers the type without a lookup.
                        popup.menu.add(0, tripType, 0, it.value.textResourceId)
                    }
                }
                popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
                        findViewById<TextInputEditText>(R.id.excludeTypeEditText).setText(menuItem.title)
                        findViewById<TextInputEditText>(R.id.excludeTypeEditText).tag = menuItem.itemId
                        return true
                    }

                })
                popup.show()
            }
            return@setOnTouchListener true
        }
        findViewById<TextInputEditText>(R.id.startOdometerEditText).onFocusChangeListener = ArvUtils.odometerFocusChangedListener
        findViewById<TextInputEditText>(R.id.endOdometerEditText).onFocusChangeListener = ArvUtils.odometerFocusChangedListener
        // The dialog opens only when the trip has a reject description. A null description makes
        // the tap do nothing.
        findViewById<ImageView>(R.id.statusRejectMessageView).setOnClickListener {
            currentTrip.rejectDescription?.apply {
                MaterialDialog.Builder(this@ActivityTripEdit)
                    .title(R.string.reasonForRejection)
                    .content(this)
                    .cancelable(true)
                    .show()
            }
        }
        findViewById<MaterialButton>(R.id.sendButton).setOnClickListener {
            saveTrip()
        }
        findViewById<MaterialButton>(R.id.sendToApporvalButton).setOnClickListener {
            // Status 2 is set before the shared save path runs. Once the reloaded trip has status
            // 2, setStatusChanges makes the screen read-only. The request body is written when the
            // save is sent, so the trip then takes its own status back: a refused form or a failed
            // send leaves an ordinary save that does not submit it.
            val status = currentTrip.status
            currentTrip.status = 2
            saveTrip()
            currentTrip.status = status
        }


        // The widgets in these two groups must match the views that fillViews expects for each
        // trip kind. A widget missing from both lists keeps its layout visibility whatever the
        // trip kind is.
        val manuelEndAddressEditText = findViewById<AddressEditText>(R.id.manuelEndAddressEditText)
        val manuelStartAddressEditText = findViewById<AddressEditText>(R.id.manuelStartAddressEditText)
        val manuelEndDateTextInputLayout = findViewById<TextInputLayout>(R.id.manuelEndDateTextInputLayout)
        val manuelStartDateTextInputLayout = findViewById<TextInputLayout>(R.id.manuelStartDateTextInputLayout)
        manuelTripViews = arrayListOf(
            manuelEndAddressEditText,
            manuelStartAddressEditText,
            manuelEndDateTextInputLayout,
            manuelStartDateTextInputLayout
        )


        val startAddressTextView = findViewById<TextView>(R.id.startAddressTextView)
        val startDateTextView = findViewById<TextView>(R.id.startDateTextView)
        val tripAverageSpeedDivider = findViewById<View>(R.id.tripAverageSpeedDivider)
        val tripAverageSpeedLayout = findViewById<RelativeLayout>(R.id.tripAverageSpeedLayout)
        val endAddressTextView = findViewById<TextView>(R.id.endAddressTextView)
        val endDateTextView = findViewById<TextView>(R.id.endDateTextView)
        val excludeCardView = findViewById<ExpandableCardView>(R.id.excludeCardView)
        val pausedTripButton = findViewById<FloatingActionButton>(R.id.pausedTripButton)
        automaticTripViews = arrayListOf(
            startAddressTextView,
            startDateTextView,
            tripAverageSpeedDivider,
            tripAverageSpeedLayout,
            endAddressTextView,
            endDateTextView,
            excludeCardView,
            pausedTripButton
        )

        // Same consume-all pattern as the exclusion field: the calendar opens on finger-up. It
        // starts at the Date stored in the start field's tag, or with no start date when the tag
        // is null.
        findViewById<TextInputLayout>(R.id.manuelStartDateTextInputLayout).setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                SlyCalendarDialog()
                    .setSingle(true)
                    .setFirstMonday(true)
                    .setStartDate((findViewById<TextInputEditText>(R.id.manuelStartDateEditText).tag) as Date?)
                    .setCallback(startDateSelectedCallback)
                    .setHeaderColor(
                        ContextCompat.getColor(baseContext, R.color.commonBlue)
                    )
                    .show(supportFragmentManager, "SELECTOR_TAG")
            }
            return@setOnTouchListener true
        }

        findViewById<TextInputLayout>(R.id.manuelEndDateTextInputLayout).setOnTouchListener { view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {

                // Falls back to the start date when no end date has been picked yet
                var startDate = (findViewById<TextInputEditText>(R.id.manuelEndDateEditText).tag) as Date?
                if (startDate == null) startDate = (findViewById<TextInputEditText>(R.id.manuelStartDateEditText).tag) as Date?

                SlyCalendarDialog()
                    .setSingle(true)
                    .setStartDate(startDate)
                    .setFirstMonday(true)
                    .setCallback(endDateSelectedCallback)
                    .setHeaderColor(ContextCompat.getColor(baseContext, R.color.commonBlue))
                    .show(supportFragmentManager, "SELECTOR_TAG")
            }
            return@setOnTouchListener true
        }

        // The picker opens at the trip's saved start address and location, not at whatever is
        // currently typed in the field. The chosen address is handed back to the same field.
        findViewById<AddressEditText>(R.id.manuelStartAddressEditText).setOnAddressPickerButtonClickListener(View.OnClickListener {
            findViewById<AddressPickeView>(R.id.addressPickView).show(object : AddressPickeView.OnAddressPickListener {
                override fun onAddressSelected(address: SearchAddressAdapter.Address?) {
                    findViewById<AddressEditText>(R.id.manuelStartAddressEditText).addressSelected(address)
                }
            }, getSessionId(), currentTrip.getStartAddressWithLocation())
        })
        // The end-address counterpart of the start picker, seeded from the trip's saved end
        // address and location.
        findViewById<AddressEditText>(R.id.manuelEndAddressEditText).setOnAddressPickerButtonClickListener(View.OnClickListener {
            findViewById<AddressPickeView>(R.id.addressPickView).show(object : AddressPickeView.OnAddressPickListener {
                override fun onAddressSelected(address: SearchAddressAdapter.Address?) {
                    findViewById<AddressEditText>(R.id.manuelEndAddressEditText).addressSelected(address)
                }
            }, getSessionId(), currentTrip.getEndAddressWithLocation())
        })
        // Gives the photo view the activity reference. onActivityResult forwards results back to
        // it.
        findViewById<TripPhotosView>(R.id.tripPhotosView).setActivity(this)
        // A white MULTIPLY filter keeps the paused-trip icon's own colours wherever they are white
        // and darkens it elsewhere.
        findViewById<FloatingActionButton>(R.id.pausedTripButton).setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY);

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.trip_detail_menu, menu)
        return true
    }

    /**
     * Only successful results are forwarded to the photo view. Cancelled or failed results are
     * dropped after the base handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK)
            findViewById<TripPhotosView>(R.id.tripPhotosView).onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The map-history screen gets the whole trip serialized as JSON under the
            // INTENT_EXTRA_KEY_TRIP_ID key, not just its id.
            R.id.tripDetailMapHistory -> {
                val intent = Intent(this, ActivityTripMapHistory::class.java)
                intent.putExtra(ArvUtils.INTENT_EXTRA_KEY_TRIP_ID, Gson().toJson(currentTrip))
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Anything other than manualTrip == 1 counts as automatic. For example, null and 0 both go to
     * saveAutoTrip, and only 1 goes to saveManuelTrip. fillViews and the toolbar menu clearing use
     * the same rule.
     */
    private fun saveTrip() {
        if (currentTrip.manualTrip == null || currentTrip.manualTrip != 1)
            saveAutoTrip()
        else
            saveManuelTrip()
    }

    /**
     * The field's tag holds the real Date, and the text is only a display string without seconds.
     * Validation, the calendars' start dates and the save all read the tag, not the text.
     */
    private fun setManuelDateEditText(textInputEditText: TextInputEditText, date: Date) {
        textInputEditText.tag = date
        textInputEditText.setText(ArvUtils.convertDateToLongStringWithoutSeconds(date))
        calculateManuelTripTime()
    }

    /**
     * Trip time is the end tag minus the start tag, in milliseconds, divided by 1000. For example,
     * start 10:00 and end 11:30 give 5,400,000 ms, which is 5400 s. A result of zero or less is
     * still shown but in the error colour. If either date is missing, the label shows "-".
     */
    private fun calculateManuelTripTime() {
        if (findViewById<TextInputEditText>(R.id.manuelStartDateEditText).tag != null && findViewById<TextInputEditText>(R.id.manuelEndDateEditText).tag != null) {
            val diff =
                ((findViewById<TextInputEditText>(R.id.manuelEndDateEditText).tag) as Date).time - ((findViewById<TextInputEditText>(R.id.manuelStartDateEditText).tag) as Date).time
            val duration: Long = diff / 1000
            findViewById<TextView>(R.id.tripTimeTextView).text = ArvUtils.getSpannableTimeTextFromSeconds(duration, null, baseContext)
            if (duration > 0)
                findViewById<TextView>(R.id.tripTimeTextView).setTextColor(ContextCompat.getColor(baseContext, R.color.commonTextColor))
            else findViewById<TextView>(R.id.tripTimeTextView).setTextColor(ContextCompat.getColor(baseContext, R.color.errorColor))
        }
        else findViewById<TextView>(R.id.tripTimeTextView).text = "-"
    }

    /**
     * The trip id comes from the intent, with -1 when the extra is absent. Progress is shown until
     * the response or failure callback runs.
     */
    private fun getTripInfo() {
        showCommonProgress()
        repository.apiService.getTripInfo(getSessionId(), intent.getIntExtra(ArvUtils.INTENT_EXTRA_KEY_TRIP_ID, -1)).enqueue(object : Callback<TripInfoResponse> {
            override fun onResponse(call: Call<TripInfoResponse>, response: Response<TripInfoResponse>) {
                // A response also counts as failed when the server check passes but the record is
                // null. Every failure shows a toast, records the error to Crashlytics and leaves
                // the screen, because the form cannot work without currentTrip.
                if (checkServerResponseShowErrorDialog(response) && response.body()!!.record != null) {
                    currentTrip = response.body()!!.record!!.trip
                    fillViews()
                    hideProgress()
                } else {
                    showCommonErrorToast()
                    FirebaseCrashlytics.getInstance().recordException(Throwable(response.body()?.Error?.errorString ?: "Get trip info error"))
                    onBackPressed()
                    hideProgress()
                }
            }

            override fun onFailure(call: Call<TripInfoResponse>, t: Throwable) {
                showCommonErrorToast()
                hideProgress()
                FirebaseCrashlytics.getInstance().recordException(t)
                onBackPressed()
            }
        })
    }

    /**
     * Only afterTextChanged does work. getTripDistance throws NumberFormatException while either
     * field is empty or not a number. That exception is caught here and recorded, so the distance
     * label keeps its previous text until both values parse.
     */
    private val onOdometerTextChangedListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (findViewById<TextInputEditText>(R.id.startOdometerEditText).text != null && findViewById<TextInputEditText>(R.id.endOdometerEditText).text != null) {
                try {
                    val distance = getTripDistance()

                    // For example, start 12000 and end 12150.5 give 150.5, which is formatted and
                    // shown in the normal colour. An end below or equal to the start is shown in
                    // the error colour.
                    findViewById<TextView>(R.id.tripDistanceTextView).text = ArvUtils.getResizedKilometerSpannable(ArvUtils.formatDouble(distance))
                    if (distance <= 0) findViewById<TextView>(R.id.tripDistanceTextView).setTextColor(ContextCompat.getColor(baseContext, R.color.errorColor))
                    else findViewById<TextView>(R.id.tripDistanceTextView).setTextColor(ContextCompat.getColor(baseContext, R.color.commonTextColor))
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    private fun getTripDistance(): Double {
        return findViewById<TextInputEditText>(R.id.endOdometerEditText).text.toString().toDouble() - findViewById<TextInputEditText>(R.id.startOdometerEditText).text.toString().toDouble()
    }

    private fun checkInputsForAutoTrip(): Boolean {
        // An empty or non-numeric odometer counts as no distance.
        val distance = try { getTripDistance() } catch (e: NumberFormatException) { 0.0 }
        if (distance <= 0) {
            DynamicToast.makeError(this, getString(R.string.distanceError)).show()
            return false
        }
        return true
    }

    /**
     * Checks run in a fixed order and only the first failure is reported, as a resource id held in
     * error (0 means none). For example, with a valid distance, an empty start address and a
     * missing end date, only startAddressError is shown. Equal start and end dates pass, because
     * after() is strict.
     */
    private fun checkInputsForManuelTrip(): Boolean {
        var error = 0
        val distance = try { getTripDistance() } catch (e: NumberFormatException) { 0.0 }
        if (distance <= 0) {
            error = R.string.distanceError
        } else if (findViewById<AddressEditText>(R.id.manuelStartAddressEditText).getAddress().address.isEmpty()) {
            error = R.string.startAddressError
        } else if (findViewById<AddressEditText>(R.id.manuelEndAddressEditText).getAddress().address.isEmpty()) {
            error = R.string.endAddressError
        } else if ((findViewById<TextInputEditText>(R.id.manuelStartDateEditText).tag) == null) {
            error = R.string.startDateError
        } else if ((findViewById<TextInputEditText>(R.id.manuelEndDateEditText).tag) == null) {
            error = R.string.endDateError
        } else if (((findViewById<TextInputEditText>(R.id.manuelStartDateEditText).tag) as Date).after((findViewById<TextInputEditText>(R.id.manuelEndDateEditText).tag) as Date)) {
            error = R.string.dateError
        }

        if (error != 0) {
            DynamicToast.makeError(this, getString(error)).show()
            return false
        }

        return true
    }

    /**
     * Parses both odometers without a catch. Callers run it only after their check method has
     * confirmed the distance parsed, so both fields hold numbers at this point.
     */
    private fun setCommonFields() {
        currentTrip.startOdometer = findViewById<TextInputEditText>(R.id.startOdometerEditText).text.toString().toDouble()
        currentTrip.endOdometer = findViewById<TextInputEditText>(R.id.endOdometerEditText).text.toString().toDouble()
        currentTrip.explanation = findViewById<TextInputEditText>(R.id.tripExplanationEditText).text.toString()
        currentTrip.purpose = findViewById<TextInputEditText>(R.id.tripPurposeEditText).text.toString()
        currentTrip.tripType = findViewById<TripTypeSelectorView>(R.id.tripTypeSelector).getSelectedTripType()
    }

    /**
     * Validation comes first, so the Date casts below rely on checkInputsForManuelTrip having
     * rejected null date tags. Progress is shown here and hidden in sendSaveTrip's callbacks.
     */
    private fun saveManuelTrip() {
        if (!checkInputsForManuelTrip())
            return
        showCommonProgress()
        setCommonFields()
        currentTrip.startAddress = findViewById<AddressEditText>(R.id.manuelStartAddressEditText).getAddress().address
        currentTrip.endAddress = findViewById<AddressEditText>(R.id.manuelEndAddressEditText).getAddress().address
        currentTrip.startDate = (findViewById<TextInputEditText>(R.id.manuelStartDateEditText).tag) as Date
        currentTrip.endDate = (findViewById<TextInputEditText>(R.id.manuelEndDateEditText).tag) as Date
        currentTrip.expenses = findViewById<TripExpensesView>(R.id.tripExpenseView).getExpenses()
        currentTrip.photos = findViewById<TripPhotosView>(R.id.tripPhotosView).getPhotos()
        sendSaveTrip()
    }

    /**
     * The exclusion trip type is overwritten only when the popup has stored a tag. Otherwise the
     * value loaded from the server is sent back unchanged.
     */
    private fun saveAutoTrip() {
        if (!checkInputsForAutoTrip())
            return
        showCommonProgress()
        setCommonFields()
        currentTrip.excludeDistance = getDoubleFromEditText(findViewById<TextInputEditText>(R.id.excludeKmEditText))
        currentTrip.excludeExplanation = findViewById<TextInputEditText>(R.id.excludeExplanationEditText).text.toString()
        if (findViewById<TextInputEditText>(R.id.excludeTypeEditText).tag != null)
            currentTrip.excludeTripType = findViewById<TextInputEditText>(R.id.excludeTypeEditText).tag as Int
        currentTrip.expenses = findViewById<TripExpensesView>(R.id.tripExpenseView).getExpenses()
        currentTrip.photos = findViewById<TripPhotosView>(R.id.tripPhotosView).getPhotos()
        // The license plate is cleared on the automatic save path only. The manual path sends the
        // plate it received.
        currentTrip.licensePlate = null
        sendSaveTrip()
    }

    /**
     * The caller has already shown progress, and both callbacks hide it. On success, the screen
     * returns RESULT_OK with the "isEditted" flag and closes. A rejected response or a network
     * failure only records the error and leaves the form open with the edited values.
     */
    private fun sendSaveTrip() {
        repository.apiService.saveTrip(getSessionId(), currentTrip).enqueue(object : Callback<ArvResponse> {
            override fun onResponse(call: Call<ArvResponse>, response: Response<ArvResponse>) {
                hideProgress()
                if (checkServerResponseShowErrorDialog(response)) {
                    DynamicToast.makeSuccess(baseContext, getString(R.string.commonSuccessful)).show()
                    setResult(RESULT_OK, Intent().apply { putExtra("isEditted", true) })
                    onBackPressed()
                } else FirebaseCrashlytics.getInstance().recordException(Throwable(response.body()?.Error?.errorString ?: "Send save trip error"))
            }

            override fun onFailure(call: Call<ArvResponse>, t: Throwable) {
                showCommonErrorToast()
                hideProgress()
                FirebaseCrashlytics.getInstance().recordException(t)
            }
        })
    }


    /**
     * The two visibility helpers always set both groups, so switching from one kind to the other
     * never leaves both groups visible.
     */
    private fun setManuelViewsVisible() {
        setListViewsVisibility(manuelTripViews, View.VISIBLE)
        setListViewsVisibility(automaticTripViews, View.GONE)
    }

    private fun setAutomaticViewsVisible() {
        setListViewsVisibility(manuelTripViews, View.GONE)
        setListViewsVisibility(automaticTripViews, View.VISIBLE)
    }

    private fun setListViewsVisibility(views: ArrayList<View>, visibility: Int) {
        views.forEach {
            it.visibility = visibility
        }
    }

    /**
     * The automatic branch fills read-only summary views, and the manual branch fills the editable
     * address and date inputs. Shared fields are filled after either branch. setStatusChanges runs
     * after every field has been filled, so locking a submitted trip never blocks the filling
     * itself.
     */
    private fun fillViews() {
        if (currentTrip.manualTrip == null || currentTrip.manualTrip != 1) {
            setAutomaticViewsVisible()
            findViewById<TextView>(R.id.startAddressTextView).text = currentTrip.startAddress ?: "-"
            // Missing dates or addresses are shown as "-" instead of being left blank.
            findViewById<TextView>(R.id.startDateTextView).text = if (currentTrip.startDate != null) ArvUtils.convertDateToLongString(currentTrip.startDate!!) else "-"
            findViewById<ImageView>(R.id.safeDriveScoreImageView).setImageResource(R.drawable.safe_green_md)
            findViewById<TextView>(R.id.safeDriveScoreTextView).text = "-"
            // Trip time here comes from the saved start and end dates, using the same
            // millisecond-to-second division as calculateManuelTripTime. With either date missing,
            // the label keeps its layout text.
            if (currentTrip.startDate != null && currentTrip.endDate != null) {
                val diff = currentTrip.endDate!!.time - currentTrip.startDate!!.time
                val duration: Long = diff / 1000
                findViewById<TextView>(R.id.tripTimeTextView).text = ArvUtils.getSpannableTimeTextFromSeconds(duration, null, baseContext)
            }
            // The speed is truncated, not rounded. For example, 57.8 becomes "57" followed by the
            // unit, with the unit drawn at half size. An average speed of exactly 0.0 shows "-".
            if (currentTrip.averageSpeed != 0.0)
                findViewById<TextView>(R.id.averageSpeedTextView).text = ArvUtils.getResizedSpannable(currentTrip.averageSpeed.toInt().toString() + getString(R.string.kmHUnit), getString(R.string.kmHUnit), 0.5f)
            else findViewById<TextView>(R.id.averageSpeedTextView).text = "-"
            findViewById<TextView>(R.id.endAddressTextView).text = currentTrip.endAddress ?: "-"
            findViewById<TextView>(R.id.endDateTextView).text = if (currentTrip.endDate == null) "-" else ArvUtils.convertDateToLongString(currentTrip.endDate!!)

            // An excludeTripType of -1 means no exclusion, and the exclusion fields are then left
            // empty. For any other value, the type must be one that getTripTypeResource knows,
            // because its result is force-unwrapped.
            if (currentTrip.excludeTripType != -1) {
                findViewById<TextInputEditText>(R.id.excludeTypeEditText).setTag(currentTrip.excludeTripType)
                findViewById<TextInputEditText>(R.id.excludeTypeEditText).setText(ArvUtils.getTripTypeResource(currentTrip.excludeTripType)!!.textResourceId)
                findViewById<TextInputEditText>(R.id.excludeKmEditText).setText(ArvUtils.formatDouble(currentTrip.excludeDistance))
                findViewById<TextInputEditText>(R.id.excludeExplanationEditText).setText(currentTrip.excludeExplanation)
            }

            // The paused-trip button appears only when some paused time was recorded. Its dialog
            // shows the paused distance and duration read from currentTrip at the moment it is
            // tapped.
            if (currentTrip.pausedDuration != 0L) {
                findViewById<FloatingActionButton>(R.id.pausedTripButton).show()
                findViewById<FloatingActionButton>(R.id.pausedTripButton).setOnClickListener {
                    MaterialDialog.Builder(this@ActivityTripEdit)
                        .customView(R.layout.paused_trip_popup_layout, true)
                        .title(R.string.pausedTrip)
                        .cancelable(true)
                        .show().customView?.apply {
                            findViewById<TextView>(R.id.pausedDistanceTextView).text = ArvUtils.getResizedKilometerSpannable(ArvUtils.formatDouble(currentTrip.pausedDistance))
                            findViewById<TextView>(R.id.pausedDurationTextView).text = ArvUtils.getSpannableTimeTextFromSeconds(currentTrip.pausedDuration, null, baseContext)
                        }
                }
            } else findViewById<FloatingActionButton>(R.id.pausedTripButton).hide()
        } else {
            // setManuelDateEditText also stores each Date in its field's tag and recalculates trip
            // time. After loading, the manual form therefore behaves exactly as if the user had
            // picked those dates.
            setManuelViewsVisible()
            findViewById<AddressEditText>(R.id.manuelStartAddressEditText).setAddressText(currentTrip.startAddress)
            findViewById<AddressEditText>(R.id.manuelEndAddressEditText).setAddressText(currentTrip.endAddress)
            if (currentTrip.startDate != null) {
                setManuelDateEditText(findViewById(R.id.manuelStartDateEditText), currentTrip.startDate!!)
            }
            if (currentTrip.endDate != null) {
                setManuelDateEditText(findViewById(R.id.manuelEndDateEditText), currentTrip.endDate!!)
            }
        }
        findViewById<MaterialButton>(R.id.devicePlateButton).text = currentTrip.licensePlate
        findViewById<MaterialButton>(R.id.driverButton).text = if (currentTrip.username == null || currentTrip.username!!.isBlank()) "-" else currentTrip.username

        findViewById<TripTypeSelectorView>(R.id.tripTypeSelector).setSelectedTripType(currentTrip.tripType)
        // Setting the odometer texts fires the shared watcher. The distance label gets its value
        // once the end odometer is set and both fields parse.
        findViewById<TextInputEditText>(R.id.startOdometerEditText).setText(ArvUtils.formatDouble(currentTrip.startOdometer))
        findViewById<TextInputEditText>(R.id.endOdometerEditText).setText(ArvUtils.formatDouble(currentTrip.endOdometer))
        findViewById<TextInputEditText>(R.id.tripPurposeEditText).setText(currentTrip.purpose)
        findViewById<TextInputEditText>(R.id.tripExplanationEditText).setText(currentTrip.explanation)
        findViewById<TripExpensesView>(R.id.tripExpenseView).addExpenses(currentTrip.expenses)
        findViewById<TripPhotosView>(R.id.tripPhotosView).addPhotos(currentTrip.photos)
        setStatusChanges()

        // Manual trips lose the whole toolbar menu, including the map-history entry.
        if (currentTrip.manualTrip != null && currentTrip.manualTrip == 1) {
            findViewById<Toolbar>(R.id.toolbar).menu?.clear()
        }
    }

    /**
     * The banner is hidden for status 1 and for any status without a known resource. The
     * reject-reason icon appears only for status 4 with a non-empty description. Statuses 2 and 3
     * also lock the form.
     */
    private fun setStatusChanges() {
        val tripStatus = ArvUtils.getTripStatusResource(currentTrip.status)

        if (currentTrip.status == 1 || tripStatus == null) findViewById<RelativeLayout>(R.id.statusLayout).visibility = View.GONE
        else {
            findViewById<RelativeLayout>(R.id.statusLayout).setBackgroundColor(tripStatus.backgroundColor)
            findViewById<ImageView>(R.id.statusImageView).setImageResource(tripStatus.iconResourceId)
            findViewById<TextView>(R.id.statusTextView).setText(tripStatus.textResourceId)
            findViewById<RelativeLayout>(R.id.statusLayout).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.statusRejectMessageView).visibility =
                if (currentTrip.status == 4 && currentTrip.rejectDescription != null && currentTrip.rejectDescription!!.isNotEmpty())
                    View.VISIBLE
                else View.GONE
        }

        if (currentTrip.status == 2 || currentTrip.status == 3) {
            setNotEditableModeOn()
        }
    }

    /**
     * Common inputs are always disabled. The exclusion fields are disabled only when manualTrip ==
     * 0, and the manual address and date inputs only when it is 1, so a null flag locks just the
     * common set. Hiding both buttons removes every save path.
     */
    private fun setNotEditableModeOn() {
        setViewsNotEditable(
            findViewById<TextInputEditText>(R.id.startOdometerEditText),
            findViewById<TextInputEditText>(R.id.endOdometerEditText),
            findViewById<TripTypeSelectorView>(R.id.tripTypeSelector),
            findViewById<TextInputEditText>(R.id.tripPurposeEditText),
            findViewById<TextInputEditText>(R.id.tripExplanationEditText),
            findViewById<TripExpensesView>(R.id.tripExpenseView),
            findViewById<TripPhotosView>(R.id.tripPhotosView)
        )

        if (currentTrip.manualTrip != null && currentTrip.manualTrip == 0) {
            setViewsNotEditable(
                findViewById<TextInputEditText>(R.id.excludeKmEditText),
                findViewById<TextInputEditText>(R.id.excludeTypeEditText),
                findViewById<TextInputEditText>(R.id.excludeExplanationEditText)
            )
        } else if (currentTrip.manualTrip != null && currentTrip.manualTrip == 1) {
            setViewsNotEditable(
                findViewById<AddressEditText>(R.id.manuelStartAddressEditText),
                findViewById<AddressEditText>(R.id.manuelEndAddressEditText),
                findViewById<TextInputLayout>(R.id.manuelStartDateTextInputLayout),
                findViewById<TextInputLayout>(R.id.manuelEndDateTextInputLayout)
            )
        }

        findViewById<MaterialButton>(R.id.sendButton).visibility = View.GONE
        findViewById<MaterialButton>(R.id.sendToApporvalButton).visibility = View.GONE
    }

    /**
     * Each argument is force-unwrapped, so every id passed here must resolve to a view in the
     * current layout.
     */
    private fun setViewsNotEditable(vararg views: View?) {
        views.forEach {
            it!!.isEnabled = false
        }
    }

    /**
     * The Up arrow behaves exactly like Back. Returning false leaves navigation to onBackPressed.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return false
    }
}
