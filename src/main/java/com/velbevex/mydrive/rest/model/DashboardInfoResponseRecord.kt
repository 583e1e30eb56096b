/*
 * Dashboard summary holding trip summary, vehicle details, fuel type and driving totals, mapped
 * from upper-case JSON keys.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class DashboardInfoResponseRecord {
    @SerializedName("TRIP_SUMMARY")
    var tripSummary: TripSummary? = null

    @SerializedName("BRAND")
    var vehicleBrand: String? = null

    @SerializedName("VEHICLEMODEL")
    var vehicleModel: String? = null

    @SerializedName("NODE")
    var nodeId: String? = null

    @SerializedName("FUELTYPEID")
    var fuelTypeId: Int = -1

    @SerializedName("IGNITIONTIME")
    var totalDuration: Long = 0

    @SerializedName("DISTANCE")
    var totalDistance: Double = 0.0

    @SerializedName("DISTRICTDISTANCE")
    var districtDistance: Double = 0.0
}
