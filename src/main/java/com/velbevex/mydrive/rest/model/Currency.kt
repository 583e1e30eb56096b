/*
 * Currency entry parsed from JSON; code and symbol fall back to the trip expense defaults when
 * absent.
 */
package com.velbevex.mydrive.rest.model

import com.google.gson.annotations.SerializedName

class Currency {
    @SerializedName("NAME")
    var name: String = ""
    @SerializedName("CODE")
    var code: String = TripExpense.DEFAULT_CURRENCY_CODE
    @SerializedName("SYMBOL")
    var symbol: String = TripExpense.DEFAULT_CURRENCY_SYMBOL
}
