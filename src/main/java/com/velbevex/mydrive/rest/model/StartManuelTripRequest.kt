/*
 * Gson body for starting a manual trip, with start and end addresses, coordinates, purpose and
 * odometer. Callers fill it by assigning properties after the no-argument constructor.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class StartManuelTripRequest() {

    /**
     * An unassigned lateinit String is still null in the backing field, so Gson with default
     * settings leaves that key out of the body instead of throwing.
     */
    @field:SerializedName(value = "LICENSEPLATE")
    lateinit var licensePlate: String

    @field:SerializedName(value = "TRIPTYPE")
    var tripType: Int = 1

    @field:SerializedName(value = "STARTADDRESS")
    lateinit var startAddress: String

    @field:SerializedName(value = "STARTLATITUDE")
    var startLatitude: Double = 0.0

    @field:SerializedName(value = "STARTLONGITUDE")
    var startLongitude: Double = 0.0

    @field:SerializedName(value = "ENDADDRESS")
    lateinit var endAddress: String

    @field:SerializedName(value = "ENDLATITUDE")
    var endLatitude: Double = 0.0

    @field:SerializedName(value = "ENDLONGITUDE")
    var endLongitude: Double = 0.0

    @field:SerializedName(value = "PURPOSE")
    lateinit var purpose: String

    @field:SerializedName(value = "EXPLANATION")
    lateinit var explanation: String

    @field:SerializedName(value = "STARTODOMETER")
    var startOdometer: Double = 0.0
}
