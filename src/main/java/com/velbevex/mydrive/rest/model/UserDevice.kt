/*
 * Gson model of a user's vehicle device, mapped from upper-case JSON keys. Its helpers turn the
 * integer flags into booleans and choose a label to show. A companion factory builds a placeholder
 * device whose label comes from a string resource instead of server data.
 */
package com.velbevex.mydrive.rest.model

import android.content.Context
import com.velbevex.mydrive.R
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class UserDevice(){

    @SerializedName("NODE")
    @Expose
    lateinit var nodeId: String

    @SerializedName("LICENSEPLATE")
    @Expose
    var plate: String? = null

    @SerializedName("VEHICLEMODEL")
    @Expose
    var model: String? = null

    @SerializedName("BRAND")
    @Expose
    var brand: String? = null

    @SerializedName("FUELTYPEID")
    @Expose
    var fuelType = FUEL_TYPE_UNKNOWN

    @SerializedName("DEFAULT_VEHICLE")
    @Expose
    var isDefault = -1

    @SerializedName("ISAVAILABLE")
    @Expose
    private var isAvailable = DEVICE_AVAILABLE

    /**
     * True only when the flag equals DEVICE_AVAILABLE (1). The field starts at that value, so a
     * payload without ISAVAILABLE reads as available.
     */
    fun isAvailable(): Boolean {
        return isAvailable == DEVICE_AVAILABLE
    }

    fun isDefaultVehicle(): Boolean {
        // Only 1 counts as default, so the initial -1 and any other value read as not default.
        return isDefault == 1
    }

    var isUndefinedDevice: Boolean = false

    /**
     * Falls back to nodeId when plate is null. nodeId is lateinit, so reading this with neither of
     * them set throws.
     */
    val devicePlate: String get() {
        return plate ?: nodeId
    }

    companion object {
        const val FUEL_TYPE_UNKNOWN = -1
        const val FUEL_TYPE_PETROL = 1
        const val FUEL_TYPE_DIESEL = 2

        const val DEVICE_UNAVAILABLE = 0
        const val DEVICE_AVAILABLE = 1

        /**
         * Setting plate means devicePlate never reaches the nodeId that this placeholder leaves
         * unset.
         */
        fun getUndefinedDevice(context: Context): UserDevice {
            val userDevice = UserDevice()
            userDevice.isUndefinedDevice = true
            userDevice.plate = context.getString(R.string.undefinedDevice)
            return userDevice
        }
    }
}
