/*
 * Holds one expense linked to a trip by MYDRIVEID, for both Gson and Java serialization. The
 * currency defaults to DEFAULT_CURRENCY_CODE.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date

class TripExpense : Serializable {

    companion object {
        val DEFAULT_CURRENCY_CODE = "TRY"
        val DEFAULT_CURRENCY_SYMBOL = "₺"
    }

    //region Variables
    @SerializedName(value = "ID")
    var id: Int = -1

    @SerializedName(value = "MYDRIVEID")
    var tripId: Int = -1

    @SerializedName(value = "AMOUNT")
    var amount: Double = 0.0

    /**
     * The explanation property carries the EXPENSETYPE JSON value and defaults to an empty string,
     * not null.
     */
    @SerializedName(value = "EXPENSETYPE")
    var explanation: String = ""

    @SerializedName(value = "CURRENCY")
    var currency = DEFAULT_CURRENCY_CODE

    @SerializedName(value = "DATECREATED")
    var date: Date? = null
    //endregion
}
