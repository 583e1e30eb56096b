/*
 * Current trip record holding device info as raw JSON, the trip and its actions, with helpers that
 * inspect those actions.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

class CurrentTripResponseRecord {
    @SerializedName("DeviceInfo")
    var arvDevice: JsonObject? = null

    @SerializedName("Trip")
    lateinit var trip: Trip

    @SerializedName("TripActions")
    var tripActions = ArrayList<TripAction>()

    fun getTripStartTripAction(): TripAction? {
        // Returns the first action whose pktType equals DRV+ ignoring case, or null if none
        // matches.
        tripActions.forEach { tripAction: TripAction ->
            if (tripAction.pktType.equals("DRV+", true)) {
                return tripAction
            }
        }

        return null
    }

    fun isTripStartedAutomatically(): Boolean {
        return tripActions.isNotEmpty()
    }
}
