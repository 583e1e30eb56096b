/*
 * Request body with a single VALUE flag, sent as true unless changed.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class SetTripAddressOptionsRequest {
    @SerializedName(value = "VALUE")
    var value = true
}
