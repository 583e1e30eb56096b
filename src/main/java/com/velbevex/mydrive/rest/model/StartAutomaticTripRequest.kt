/*
 * Gson body for starting an automatic trip. Every field is required at construction, and @field
 * puts each JSON name on the backing field that Gson reads.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class StartAutomaticTripRequest(
    @field: SerializedName("NODE")
    var nodeId: String, // license plate
    @field: SerializedName("TRIPTYPE")
    var tripType: Int,
    @field: SerializedName("STARTODOMETER")
    var startOdometer: Double,
    @field: SerializedName("PURPOSE")
    var purpose: String,
    @field: SerializedName("EXPLANATION")
    var explanation: String,
)
