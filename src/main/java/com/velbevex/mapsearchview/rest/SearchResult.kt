/*
 * Holds the Addresses array of a search reply, empty when the key is absent.
 */
package com.velbevex.mapsearchview.rest

import com.google.gson.annotations.SerializedName

class SearchResult {

    @SerializedName("Addresses")
    var addresses = arrayListOf<Address>()
}
