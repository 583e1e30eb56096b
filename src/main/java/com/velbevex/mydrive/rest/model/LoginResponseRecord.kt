/*
 * Login payload bundling devices, session, any active trip, user, server settings, unread count,
 * currencies and an address option.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class LoginResponseRecord {
    @SerializedName("Devices")
    var userDevices: ArrayList<UserDevice> = ArrayList()

    @SerializedName("SessionDetails")
    var sessionDetail: SessionDetail? = null

    @SerializedName("ActiveTrip")
    var activeTrip: CurrentTripResponseRecord? = null

    @SerializedName("User")
    var userDetail: UserDetail? = null

    @SerializedName("ServerSettings")
    var serverSettings: ServerSettings? = null

    @SerializedName("UnreadNotificationCount")
    var unreadNotificationCount: Int = 0

    /**
     * Defaults to an empty list when CurrencyList is absent from the JSON.
     */
    @SerializedName("CurrencyList")
    var currencyList: ArrayList<Currency> = ArrayList()

    /**
     * Defaults to true when TripAddressOption is missing.
     */
    @SerializedName("TripAddressOption")
    var tripAddressOption = true
}
