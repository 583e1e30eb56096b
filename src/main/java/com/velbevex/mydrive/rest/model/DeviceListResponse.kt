/*
 * Response wrapper whose Data key holds the user's devices, empty by default.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class DeviceListResponse: ArvResponse() {
    @SerializedName("Data")
    var deviceList: ArrayList<UserDevice> = ArrayList()
}
