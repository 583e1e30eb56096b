/*
 * Record payload holding the Trip returned inside TripInfoResponse.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class TripInfoResponseRecord {
    @SerializedName(value = "Trip")
    lateinit var trip: Trip
}
