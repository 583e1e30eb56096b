/*
 * Gson model for the point lookup reply. The Record object maps to result, which stays null when
 * Record is absent.
 */
package com.velbevex.mapsearchview.rest

import com.google.gson.annotations.SerializedName

class GetAddressFromPointResponse : ArvResponse() {

    @SerializedName("Record")
    var result: AddressFromPointRecord? = null


    /**
     * Fields missing from the record keep their defaults: zero coordinates and an empty address.
     */
    class AddressFromPointRecord {
        @SerializedName("LatitudeY")
        var latitude = 0.0

        @SerializedName("LongitudeX")
        var longitude = 0.0

        @SerializedName("Address")
        var address: String = ""
    }
}
