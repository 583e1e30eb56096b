/*
 * Holds one trip action read through Gson. Its GMTDATETIME date is also available as a cached
 * Calendar.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

import java.util.Calendar
import java.util.Date

class TripAction {
    @SerializedName(value = "ID")
    var actionId: Int = -1

    @SerializedName(value = "PKTTYPE")
    var pktType: String? = null

    @SerializedName(value = "LATITUDE")
    var latitude: Double = 0.0

    @SerializedName(value = "LONGITUDE")
    var longitude: Double = 0.0

    @SerializedName(value = "ODOMETER")
    var odometer: Double = 0.0

    @SerializedName(value = "GMTDATETIME")
    lateinit var date: Date

    private var dateAsCalendar: Calendar? = null

    /**
     * Builds the Calendar on the first call and returns the same instance after that. Later
     * changes to date are not reflected, and callers that mutate it change the cache. It throws if
     * date was never set.
     */
    fun getDateAsCalendar(): Calendar {
        return dateAsCalendar ?: run {
            Calendar.getInstance().also {
                dateAsCalendar = it
                it.time = date
            }
        }
    }
}
