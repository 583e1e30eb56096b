/*
 * Response wrapper whose Data key holds the trips, null when absent.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class GetTripListResponse : ArvResponse() {
    @SerializedName("Data")
    var tripList: ArrayList<Trip>? = null
}
