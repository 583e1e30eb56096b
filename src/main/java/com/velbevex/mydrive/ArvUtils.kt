/*
 * Shared helpers for trip and vehicle screens: lookup tables that turn trip status and trip type
 * codes into display resources, date formatting and parsing against the server's pattern, span
 * builders that shrink or recolour unit suffixes, and checks on network state and Retrofit
 * replies. All formatter and map state is built once by the object's init blocks, which run in
 * declaration order on first access, so the maps are filled before any getter reads them. The
 * duration and label builders feed their text through the span helpers defined above them.
 */
package com.velbevex.mydrive

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.util.TypedValue
import android.view.View

import com.velbevex.mydrive.rest.model.ArvResponse
import com.velbevex.mydrive.rest.model.UserDevice
import com.velbevex.mydrive.rest.retrofit.ApiClient
import com.velbevex.world.ArvDevice
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import retrofit2.Response

object ArvUtils {

    /**
     * Only keys 2, 3 and 4 are filled by the next init block; any other status makes
     * getTripStatusResource return null.
     */
    val tripStatusResourceHashMap = HashMap<Int,TripStatusResource>()

    init {
        tripStatusResourceHashMap[3] = TripStatusResource(Color.parseColor("#E0EAD4"),R.string.commonApproved,R.drawable.trip_detail_check)
        tripStatusResourceHashMap[4] = TripStatusResource(Color.parseColor("#F4DDDA"),R.string.commonRejected,R.drawable.trip_detail_reject)
        tripStatusResourceHashMap[2] = TripStatusResource(Color.parseColor("#CDEAEE"),R.string.sentToApproval,R.drawable.trip_detail_send)
    }

    /**
     * Filled for keys 1 to 3 only; other trip types yield null from getTripTypeResource.
     */
    val tripTypeResourceHashMap = HashMap<Int,TripTypeResource>()

    init {
        tripTypeResourceHashMap[1] = TripTypeResource(R.string.commonWork,R.color.workTripColor,R.drawable.business_icon_light)
        tripTypeResourceHashMap[2] = TripTypeResource(R.string.commonPrivate,R.color.privateTripColor,R.drawable.private_icon_light)
        tripTypeResourceHashMap[3] = TripTypeResource(R.string.commonHomeWork,R.color.homeWorkTripColor,R.drawable.home_work_icon_light)
    }

    private val decimalFormatSymbols = DecimalFormatSymbols()
    /**
     * No grouping in the pattern and at most two fraction digits, so 3.14159 formats as "3.14" and
     * 1234.5 as "1234.5".
     */
    private val decimalFormat = DecimalFormat("##.##")

    /**
     * The separators are fixed so output does not follow the device locale; the symbols are
     * assigned to the format only after both are set, because the setter takes a copy and later
     * edits would not reach it.
     */
    init {
        decimalFormatSymbols.decimalSeparator = '.'
        decimalFormatSymbols.groupingSeparator = ','
        decimalFormat.decimalFormatSymbols = decimalFormatSymbols
    }

    /**
     * These patterns use the device's default locale and time zone.
     */
    private val longDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
    private val shortDateFormat = SimpleDateFormat("dd.MM.yyyy")
    private val hourMinuteDateFormat = SimpleDateFormat("HH:mm")
    private val longDateWithoutSecondsFormat = SimpleDateFormat("dd.MM.yyyy HH:mm")

    val DEVICES_LAYER = 0
    var INTENT_EXTRA_KEY_TRIP_ID = "TRIPID"
        private set

    /**
     * Used for both parsing and formatting, so convertDateToServerString output can be read back
     * by convertStringToDate.
     */
    private val serverDateFormat = SimpleDateFormat(ApiClient.SERVER_DATE_FORMAT)

    /**
     * True whenever the system reports an active network; reachability of any server is not
     * tested.
     */
    fun checkInternet(context: Context): Boolean {
        val manager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo != null
    }

    /**
     * For example 16 dp at a display density of 2.0 gives 32f px.
     */
    fun convertDpToPx(dp: Int, resources: Resources): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(), resources.displayMetrics)
    }

    /**
     * Decodes at full resource size, then stretches to exactly width by height with filtering off,
     * so aspect ratio is not kept.
     */
    fun getBitmapFromResource(resources: Resources, resourceId: Int, width: Int, height: Int): Bitmap {
        val bitmap = BitmapFactory.decodeResource(resources, resourceId)
        return Bitmap.createScaledBitmap(bitmap, width, height, false)
    }

    /**
     * Spans only the first occurrence of path, which must be present: if indexOf returns -1 the
     * span range is invalid and setSpan rejects it. Example: "12km" with path "km" spans indices 2
     * to 4.
     */
    fun increaseFontSizeSpannable(spannable: Spannable, path: String, increaseTime: Float) {
        val start = spannable.toString().indexOf(path)
        spannable.setSpan(RelativeSizeSpan(increaseTime), start, start + path.length, 0)
    }

    fun getResizedSpannable(text: String, path: String, increaseTime: Float): SpannableString {
        val spannable = SpannableString(text)
        increaseFontSizeSpannable(spannable, path, increaseTime)
        return spannable
    }

    /**
     * "15" becomes "15km" with the span on indices 2 to 4 at half size.
     */
    fun getResizedKilometerSpannable(text: String): SpannableString {
        val spannable = SpannableString("${text}km")
        val start = spannable.toString().indexOf("km")
        spannable.setSpan(RelativeSizeSpan(0.50f), start, start + "km".length, 0)
        return spannable
    }

    /**
     * Same first-occurrence rule and precondition as increaseFontSizeSpannable.
     */
    fun changeColorSpannable(spannable: Spannable, path: String, color: Int) {
        val start = spannable.toString().indexOf(path)
        spannable.setSpan(ForegroundColorSpan(color), start, start + path.length, 0)
    }

    /**
     * Returns null when parsing fails, after printing the trace and reporting the raw string to
     * Crashlytics.
     */
    fun convertStringToDate(dateString: String): Date? {
        var dateResult: Date? = null
        try {
            dateResult = serverDateFormat.parse(dateString)
        } catch (e: ParseException) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(Throwable("Server Date Format Error >$dateString"))

        }
        return dateResult
    }

    /**
     * Each field is the remainder after the larger unit: 3,725,000 ms gives 1 h, 2 min, 5 s (62
     * total minutes minus 60, 3725 total seconds minus 3720); sub-second milliseconds are dropped.
     */
    fun getTimeValueFromMilliseconds(milliseconds: Long): TimeValues {
        return TimeValues(
                TimeUnit.MILLISECONDS.toHours(milliseconds),
                TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)))
    }

    /**
     * Builds one span string per non-zero unit, each with its abbreviation at half size and
     * optionally recoloured, then picks which to show. Example: 3725 s gives the hour part
     * followed by the minute part, and the 5 seconds are dropped.
     */
    fun getSpannableTimeTextFromSeconds(seconds: Long, color: String?, context: Context): SpannableString? {
        val timeValues = getTimeValueFromMilliseconds(seconds * 1000)
        val hourAbb = context.getString(R.string.hourAbb)
        val minuteAbb = context.getString(R.string.minuteAbb)
        val secondAbb = context.getString(R.string.secondAbb)
        // 0 stands for no colour, so a colour string that parses to 0 also leaves the suffixes
        // uncoloured; a malformed non-null string makes Color.parseColor throw.
        val parseColor = if (color != null) Color.parseColor(color) else 0
        var spannableHour: SpannableString? = null
        var spannableMinute: SpannableString? = null
        var spannableSecond: SpannableString? = null

        if (timeValues.hours != 0L) {
            val hourString = timeValues.hours.toString()
            spannableHour = SpannableString(hourString + hourAbb)
            increaseFontSizeSpannable(spannableHour, hourAbb, 0.5f)
            if (parseColor != 0) {
                changeColorSpannable(spannableHour, hourAbb, parseColor)
            }
        }
        if (timeValues.minutes != 0L) {
            val minuteString = timeValues.minutes.toString()
            spannableMinute = SpannableString(minuteString + minuteAbb)
            increaseFontSizeSpannable(spannableMinute, minuteAbb, 0.5f)
            if (parseColor != 0) {
                changeColorSpannable(spannableMinute, minuteAbb, parseColor)
            }
        }

        if (timeValues.seconds != 0L) {
            val secondString = timeValues.seconds.toString()
            spannableSecond = SpannableString(secondString + secondAbb)
            increaseFontSizeSpannable(spannableSecond, secondAbb, 0.5f)
            if (parseColor != 0) {
                changeColorSpannable(spannableSecond, secondAbb, parseColor)
            }
        }

        // Seconds appear only when hours and minutes are both zero; all-zero input (e.g. 0 s or
        // under one second) yields "-".
        return when {
            // TextUtils.concat keeps the spans of both parts.
            timeValues.minutes != 0L && timeValues.hours != 0L -> SpannableString(TextUtils.concat(spannableHour, spannableMinute))
            timeValues.minutes == 0L && timeValues.hours != 0L -> spannableHour
            timeValues.minutes != 0L && timeValues.hours == 0L -> spannableMinute
            timeValues.minutes == 0L && timeValues.hours == 0L && timeValues.seconds != 0L -> spannableSecond
            else -> SpannableString("-")
        }
    }

    fun convertDateToLongString(date: Date): String {
        return longDateFormat.format(date)
    }

    fun convertDateToDMYString(date: Date): String {
        return shortDateFormat.format(date)
    }

    fun convertDatetoHHMM(date: Date): String {
        return hourMinuteDateFormat.format(date)
    }

    fun convertDateToLongStringWithoutSeconds(date: Date): String {
        return longDateWithoutSecondsFormat.format(date)
    }

    fun convertDateToServerString(date: Date): String {
        return serverDateFormat.format(date)
    }

    /**
     * Any code other than petrol or diesel gives null, which label builders treat as "no fuel
     * text".
     */
    fun getFuelTypeString(fuelType: Int, context: Context): String? {
        return when (fuelType) {
            UserDevice.FUEL_TYPE_PETROL -> {
                context.getString(R.string.fuelTypePetrol)
            }
            UserDevice.FUEL_TYPE_DIESEL -> {
                context.getString(R.string.fuelTypeDiesel)
            }
            else -> {
                null
            }
        }
    }

    fun getArvDeviceBrandModelFuelLabel(arvDevice: ArvDevice, context: Context): String {
        return getDeviceBrandModelFuelLabel(context, arvDevice.vehicleBrand, arvDevice.vehicleModel, arvDevice.fuelTypeId)
    }

    /**
     * Joins the present parts with trailing spaces: brand "A", model "B", unknown fuel gives "A B
     * " with a trailing space; brand "A", no model, petrol gives "A " plus the petrol text;
     * nothing present gives "-".
     */
    fun getDeviceBrandModelFuelLabel(context: Context, brand: String?, model: String?, fuelTypeId: Int): String {
        val stringBuilder = StringBuilder()
        brand?.let {
            stringBuilder.append(it)
            stringBuilder.append(" ")
        }
        model?.let {
            stringBuilder.append(it)
            stringBuilder.append(" ")
        }
        getFuelTypeString(fuelTypeId, context)?.let {
            stringBuilder.append(it)
        }
        return if (stringBuilder.toString().isEmpty()) "-" else stringBuilder.toString()
    }

    fun getTripTypeResource(tripType:Int): TripTypeResource? {
        return tripTypeResourceHashMap[tripType]
    }

    fun getTripStatusResource(status:Int): TripStatusResource? {
        return tripStatusResourceHashMap[status]
    }

    /**
     * Logs the body's Error field whenever a body exists, and succeeds only for HTTP 200 with a
     * body whose HasError is false. The body is cast to ArvResponse, so callers must pass
     * responses of that type or the cast throws.
     */
    fun checkServerError(response: Response<*>): Boolean {
        response.body()?.let {
            Log.d("ArvError", "Error: ${(it as ArvResponse).Error}")
        }
        return response.code() == 200 && response.body() != null && !(response.body() as ArvResponse).HasError
    }

    fun formatDouble(value: Double): String {
        return decimalFormat.format(value)
    }

    data class TimeValues(
        val hours: Long,
        val minutes: Long,
        val seconds: Long
    )

    /**
     * backgroundColor is an already parsed colour value, unlike TripTypeResource.colorResourceId,
     * which is a resource id that still has to be resolved.
     */
    data class TripStatusResource(
        val backgroundColor:Int,
        val textResourceId:Int,
        val iconResourceId:Int
    )

    data class TripTypeResource(
        val textResourceId:Int,
        val colorResourceId:Int,
        val iconResourceId:Int
    )

    // Clears a zero value when the field gains focus and puts "0" back when it is left empty.
    val odometerFocusChangedListener = View.OnFocusChangeListener { view, isFocused ->
        val editText = view as TextInputEditText
        /**
         * The cast above requires the listener to be attached only to TextInputEditText views.
         */
        val editTextValue = editText.text

        /**
         * Only the exact texts "0" and "0.0" count as zero. The else branch runs on focus gain as
         * well as loss, so an empty field that gains focus is set to "0" and is not cleared until
         * focus leaves and returns.
         */
        if (editTextValue != null && !editTextValue.isEmpty()){
            if (editTextValue.toString() == "0.0" || editTextValue.toString() == "0") {
                if (isFocused) {
                    editText.setText("")
                }
            }
        } else {
            editText.setText("0")
        }
    }
}
