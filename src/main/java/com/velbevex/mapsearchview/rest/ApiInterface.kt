/*
 * Declares the Retrofit endpoints used by the search view: a text search near a map center and a
 * lookup of the address at a point. Both send the caller's value as the Authorization header. Each
 * returns a Call that has not started yet, which the caller must enqueue or execute.
 */
package com.velbevex.mapsearchview.rest

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface ApiInterface {
    companion object {
        const val KEY_AUTHORIZATION = "Authorization"
    }


    /**
     * The search takes its coordinates as strings, while getAddressFromPoint takes doubles.
     */
    @GET("searcher")
    fun search(
        @Header(KEY_AUTHORIZATION) authHeader: String,
        @Query(value = "searchKey") searchKey: String,
        @Query(value = "centerLon") centerLon: String,
        @Query(value = "centerLat") centerLat: String,
        @Query(value = "loadVehicles") loadVehicles: Boolean,
        @Query(value = "resultCount") resultCount: Int,
        @Query(value = "_ref_") ref: Int
    ): Call<SearchResponse>

    @GET("address/fromPoint")
    fun getAddressFromPoint(
        @Header(KEY_AUTHORIZATION) authHeader: String,
        @Query(value = "latitude") latitude: Double,
        @Query(value = "longitude") longitude: Double
    ): Call<GetAddressFromPointResponse>
}
