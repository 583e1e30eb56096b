/*
 * Runs address searches around a map center and reports each outcome to one listener. Each
 * performSearch call cancels any call still running, starts a new asynchronous request and stores
 * it in searchCaller. The callback turns the HTTP reply into onSearchSucceed or onSearchFailed.
 */
package com.velbevex.mapsearchview.rest

import com.velbevex.treyki.rest.ApiClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddressSearcher(val addressSearchListener: AddressSearchListener) {

    private var apiInterface: ApiInterface = ApiClient().`interface`
    /**
     * Keeps only the latest call; a new search cancels the earlier one, so its late answer is not
     * shown over the newer one.
     */
    private var searchCaller: Call<SearchResponse>? = null


    fun performSearch(
        searchKey: String,
        sessionId: String,
        mapCenterLongitude: Double,
        mapCenterLatitude: Double
    ) {
        searchCaller?.cancel()
        // The session id is sent as the Authorization header. The coordinates are sent as strings,
        // longitude first, with vehicles off, at most 50 results and a ref of 0.
        searchCaller = apiInterface.search(
            sessionId,
            searchKey,
            mapCenterLongitude.toString(),
            mapCenterLatitude.toString(),
            false,
            50,
            0
        )
        searchCaller!!.enqueue(object : Callback<SearchResponse> {
            override fun onResponse(call: Call<SearchResponse>, response: Response<SearchResponse>) {
                // Only status 200 counts as success. A 200 whose body is missing still fails. A
                // body without a Record succeeds with a null result.
                if (response.code() == 200) {
                    response.body().apply {
                        this?.let { addressSearchListener.onSearchSucceed(it.result) } ?: addressSearchListener.onSearchFailed()
                    }
                } else
                    addressSearchListener.onSearchFailed()
            }

            override fun onFailure(call: Call<SearchResponse>, error: Throwable) {
                // Cancelling a call also ends in onFailure, so this check keeps a replaced search
                // from being reported as a failure.
                if (!call.isCanceled)
                    addressSearchListener.onSearchFailed()
            }
        })
    }

    interface AddressSearchListener {
        fun onSearchSucceed(searchResult: SearchResult?)
        fun onSearchFailed()
    }

}
