/*
 * Record carrying the last odometer value, 0.0 if ODOMETER is absent.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class GetDeviceLastOdometerResponseRecord: ArvResponse() {
    @SerializedName("ODOMETER")
    var odometer: Double = 0.0
}
