/*
 * Holds one trip photo. The image arrives as Base64 text and can be decoded to a Bitmap, or
 * reached by URL through ApiClient.
 */
package com.velbevex.mydrive.rest.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.velbevex.mydrive.rest.retrofit.ApiClient
import com.google.gson.annotations.SerializedName

import java.io.Serializable

class TripPhoto : Serializable {
    @SerializedName(value = "ID")
    var id: Int = -1

    @SerializedName(value = "MYDRIVEID")
    var tripId: Int = -1

    @SerializedName(value = "IMAGE")
    var imageBase64: String? = null

    @SerializedName(value = "EXPLANATION")
    var explanation: String = ""

    var isNew = true

    // When take a photo from API
    fun getImageAsBitmap(): Bitmap? {
        // Returns null when imageBase64 is null or when BitmapFactory cannot read the decoded
        // bytes as an image. Malformed Base64 makes decode throw.
        return imageBase64?.let {
            val decodedString: ByteArray = Base64.decode(it, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
        }
    }

    fun getImageUrl(): String {
        // Passes tripId and id as they are, so a photo with unset ids sends -1 for both.
        return ApiClient.getTripPhotoUrl(tripId, id)
    }
}
