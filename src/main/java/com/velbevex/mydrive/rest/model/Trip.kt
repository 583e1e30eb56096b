/*
 * Holds one trip as exchanged in JSON through Gson and passed around with Java serialization. The
 * start and end fields can be combined into Address objects. The license plate getter falls back
 * to the node id. The unannotated state field is set through changeState. Companion constants hold
 * the values for trip type, local state, approval status and packet-type strings.
 */
package com.velbevex.mydrive.rest.model

import com.velbevex.mapsearchview.rest.Address
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList
import java.util.Date

class Trip : Serializable {

    /**
     * Returns null unless the start address text and both start coordinates are present. A
     * coordinate of exactly 0.0 counts as missing, so latitude 41.0 with longitude 0.0 gives null.
     * Otherwise it builds a new Address on each call.
     */
    fun getStartAddressWithLocation(): Address? {
        // The mutable property is copied into a local so the null check smart-casts it for
        // setAddress.
        val address = startAddress
        return when {
             address == null ||  startLatitude == 0.0 || startLongitude == 0.0 -> {
                 null
             }
             else -> {
                Address().apply {
                    setAddress(address)
                    setLatitude(startLatitude)
                    setLongitude(startLongitude)
                }
            }
        }
    }

    /**
     * Same rule as getStartAddressWithLocation, applied to the end fields.
     */
    fun getEndAddressWithLocation(): Address?  {
        val address = endAddress
        return when {
            address == null ||  endLatitude == 0.0 || endLongitude == 0.0 -> {
                null
            }
            else -> {
                Address().apply {
                    setAddress(address)
                    setLatitude(endLatitude)
                    setLongitude(endLongitude)
                }
            }
        }
    }

    //region Variables

    @field: SerializedName(value = "LICENSEPLATE")
    /**
     * Gson reads and writes this backing field directly, so the getter's fallback only affects
     * Kotlin callers. A null or blank plate such as "  " returns nodeId, which may itself be null.
     */
    var licensePlate: String? = null
        get() {
            return when(field.isNullOrBlank()){
                true -> nodeId
                else -> field
            }
        }

    /**
     * Stays -1 when the JSON carries no ID.
     */
    @SerializedName(value = "ID")
    var tripId: Int = -1

    @SerializedName(value = "USERNAME")
    var username: String? = null

    @SerializedName(value = "TRIPTYPE")
    var tripType = TRIP_TYPE_WORK

    @SerializedName(value = "STARTODOMETER")
    var startOdometer: Double = 0.0

    @SerializedName(value = "STARTLATITUDE")
    var startLatitude: Double = 0.0

    @SerializedName(value = "STARTLONGITUDE")
    var startLongitude: Double = 0.0

    @SerializedName(value = "STARTADDRESS")
    var startAddress: String? = null

    @SerializedName(value = "STARTDATE")
    var startDate: Date? = null

    @SerializedName(value = "ENDODOMETER")
    var endOdometer: Double = 0.0

    @SerializedName(value = "ENDLATITUDE")
    var endLatitude: Double = 0.0

    @SerializedName(value = "ENDLONGITUDE")
    var endLongitude: Double = 0.0

    @SerializedName(value = "ENDADDRESS")
    var endAddress: String? = null

    @SerializedName(value = "ENDDATE")
    var endDate: Date? = null

    @SerializedName(value = "PURPOSE")
    var purpose: String? = null

    @SerializedName(value = "EXPLANATION")
    var explanation: String? = null

    @SerializedName(value = "AVERAGESPEED")
    var averageSpeed: Double = 0.0

    @SerializedName(value = "TRIPPAUSEDURATION")
    var pausedDuration: Long = 0

    @SerializedName(value = "TRIPPAUSEDISTANCE")
    var pausedDistance: Double = 0.0

    @SerializedName(value = "STATUS")
    var status = 0

    @SerializedName(value = "REJECTDESCRIPTION")
    var rejectDescription: String? = null

    /**
     * Nullable, so a missing MANUALTRIP stays null instead of becoming TRIP_AUTOMATIC's 0.
     */
    @SerializedName(value = "MANUALTRIP")
    var manualTrip: Int? = null

    @SerializedName(value = "EXCLUDE_DISTANCE")
    var excludeDistance: Double = 0.0

    @SerializedName(value = "EXCLUDE_DESCRIPTION")
    var excludeExplanation: String? = null

    /**
     * The default of -1 matches none of the TRIP_TYPE values 1, 2 or 3.
     */
    @SerializedName(value = "EXCLUDE_TRIPTYPE")
    var excludeTripType: Int = -1

    /**
     * TripPhoto and TripExpense also implement Serializable, which Java serialization of a Trip
     * needs for these lists.
     */
    @SerializedName(value = "IMAGES")
    var photos = ArrayList<TripPhoto>()

    @SerializedName(value = "EXPENSES")
    var expenses = ArrayList<TripExpense>()

    @SerializedName(value = "NODE")
    var nodeId: String? = null
    //endregion

    // Other
    var state = TRIP_STATE_NOT_UNDEFINED

    companion object {
        //region Constants
        const val TRIP_STATE_NOT_UNDEFINED = 0
        /**
         * Values for the local state field, which starts at TRIP_STATE_NOT_UNDEFINED (0).
         */
        const val TRIP_STATE_RUNNING = 1
        const val TRIP_STATE_PAUSED = 2

        const val TRIP_MANUEL = 1
        const val TRIP_AUTOMATIC = 0

        const val TRIP_TYPE_WORK = 1
        const val TRIP_TYPE_PRIVATE = 2
        const val TRIP_TYPE_HOMEWORK = 3

        //Trip Status
        const val STATUS_WAITING = 1
        /**
         * status defaults to 0, which none of these values uses, so a Trip whose JSON lacks STATUS
         * matches no status constant.
         */
        const val STATUS_SENT_TO_APPROVAL = 2
        const val STATUS_APPROVED = 3
        const val STATUS_REJECTED = 4


        const val TRIP_RESUME_PKT_TYPE = "DRVR"
        const val TRIP_START_PKT_TYPE = "DRV+"
        const val TRIP_PAUSE_PKT_TYPE = "DRVP"
        const val TRIP_END_PKT_TYPE = "DRV-"


        const val TRIP_APPROVED_NOTIFICATION_PKT_TYPE = "Approve"
        const val TRIP_REJECTED_NOTIFICATION_PKT_TYPE = "Reject"
        //endregion
    }

    //region Other Methods
    fun changeState(state: Int) {
        // Only assigns. No transition is checked, so any Int is accepted.
        this.state = state
    }

    //endregion
}
