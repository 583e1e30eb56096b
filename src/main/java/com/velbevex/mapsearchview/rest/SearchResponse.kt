/*
 * Gson model for the search reply; result stays null without Record.
 */
package com.velbevex.mapsearchview.rest

import com.google.gson.annotations.SerializedName

class SearchResponse : ArvResponse() {
    @SerializedName("Record")
    var result: SearchResult? = null
}
