/*
 * Gson model that holds the list of trip items under the "Trips" key.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class TripSummary {

    @SerializedName("Trips")
    var tripSummaryItems: List<TripSummaryItem>? = null
}
