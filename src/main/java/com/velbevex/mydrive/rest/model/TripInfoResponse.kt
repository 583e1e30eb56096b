/*
 * Response wrapper that adds an optional Record on top of ArvResponse.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class TripInfoResponse : ArvResponse() {
    @SerializedName(value = "Record")
    var record: TripInfoResponseRecord? = null
}
