/*
 * Builds the Retrofit service for ApiInterface the first time the interface property is read, and
 * returns that same instance on later reads. The OkHttp client, the Gson converter and the
 * companion's base URL are combined once for each ApiClient instance.
 */
package com.velbevex.treyki.rest

import com.velbevex.mapsearchview.rest.ApiInterface
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class ApiClient {
    private var apiInterface: ApiInterface? = null

    val `interface`: ApiInterface
        get() {
            if (apiInterface == null) {
                // Both timeouts are 300000 ms, which is five minutes.
                val okHttpClient = OkHttpClient.Builder()
                        .readTimeout(300000, TimeUnit.MILLISECONDS)
                        .connectTimeout(300000, TimeUnit.MILLISECONDS)
                        .build()

                // Nulls are written out in request bodies, and dates are read and written as 14
                // digits, from year down to seconds.
                val gson = GsonBuilder()
                        .serializeNulls()
                        .setDateFormat("yyyyMMddHHmmss")
                        .create()

                apiInterface = Retrofit.Builder()
                        .baseUrl(BASE_URL)
                        .client(okHttpClient)
                        .addConverterFactory(GsonConverterFactory.create(gson))
                        .build().create(ApiInterface::class.java)
            }

            // The field was assigned just above whenever it was null, so the assertion holds here.
            return apiInterface!!
        }

    companion object {

        // The setting search.api.url points the service at another server, such as a stand-in.
        private val BASE_URL = System.getProperty("search.api.url", "https://mobileapi.fleetservice.example")
    }
}
