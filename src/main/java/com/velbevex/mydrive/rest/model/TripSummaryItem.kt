package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class TripSummaryItem {
    @SerializedName("TRIPTYPE")
    var type: Int = Trip.TRIP_TYPE_WORK
    @SerializedName("COUNT")
    var count: Int = 0
}
